/*
 * Keeps at most one MediaPlayer for the playlist's current item and moves it through Stopped,
 * Preparing, Playing and Paused. Every setState records the state on the playlist, broadcasts it,
 * restarts the once-a-second position broadcast and redraws the notification. play resolves an
 * index and then resumes a paused same track or calls startTrack, which releases the old player
 * and prepares the new item asynchronously. onPrepared starts playback, and onCompletion advances
 * the playlist. All fields are changed on the main thread: the static hooks post there through
 * handler.
 */
package com.renbelix.narodnamuzika;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player. The station screens bind it (action START) and hand it their playlist; play, pause,
 * stop, next and previous arrive as started intents, from the screens and from the notification.
 * It plays the playlist's current item with MediaPlayer: streams and remote files by address,
 * assets from "<playlist folder>/<uri>". Every change goes out as a local broadcast.
 *
 * A PLAY from the offline cache's autoplay PendingIntent may come with no screen alive and so no
 * playlist here: it carries PLAYLIST_ID and PLAYLIST_LOAD_INTENT. The service fires the load
 * intent, and when the playlist service hands the loaded playlist to onPlaylistLoaded with that id,
 * plays TRACK_INDEX from it.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_START = "com.renbelix.narodnamuzika.audio.action.START";
	static final String ACTION_PLAY = "com.renbelix.narodnamuzika.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.renbelix.narodnamuzika.audio.action.PAUSE";
	static final String ACTION_STOP = "com.renbelix.narodnamuzika.audio.action.STOP";
	static final String ACTION_NEXT = "com.renbelix.narodnamuzika.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.renbelix.narodnamuzika.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.renbelix.narodnamuzika.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.renbelix.narodnamuzika.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.renbelix.narodnamuzika.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";

	/** The running service, for the static hooks the playlist services call. */
	private static volatile WeakReference<AudioService> instance;

	/** Set by the screens (3) before each hand-off; sent back with every state change. */
	public int playerType;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoStart;
	/**
	 * The playlist id that a PLAY is waiting for, and the index to play once it arrives. A null id
	 * means nothing is waiting.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	/**
	 * Passed to stopSelf(int), which stops the service only if no newer start request has arrived
	 * since.
	 */
	private int lastStartId;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends itself once the state leaves Playing. setState also removes it on
			// every change.
			if (state == PlaybackState.Playing)
			{
				Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist service read a fresh playlist (any thread). If it is the one a PLAY is waiting
	 * for, it becomes the service's playlist and the waiting track plays.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance != null ? instance.get() : null;
		if (service != null && playlist != null)
		{
			// Posted to the main thread, where every other field of the service is changed.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// A playlist loaded for any other reason, or after the wait was cleared, is
					// ignored.
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
					{
						service.pendingPlaylistId = null;
						service.setPlaylist(playlist);
						// A pending index of -1 plays the playlist's current track, or its first.
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * A playlist service expanded the station of this (unexpanded) source playlist (any thread).
	 * A stopped copy of that station held here is dropped: the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded(final Playlist source)
	{
		final AudioService service = instance != null ? instance.get() : null;
		if (service != null && source != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a stopped service drops it, so a playing copy keeps playing.
					if (service.state == PlaybackState.Stopped && source.isSamePlaylist(service.playlist))
					{
						service.playlist = null;
					}
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later need the channel before the first notification is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		instance = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (intent != null && ACTION_START.equals(intent.getAction()))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// With autoStart, binding to a stopped service that holds a playlist starts its
			// current track.
			if (autoStart && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null)
			{
				play(playlist.getCurrentIndex());
			}
		}
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// With no index, play falls back to the current or first track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			// The load is fired only when the playlist held here is not already that one;
			// otherwise the held playlist plays directly.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					// The result arrives later through onPlaylistLoaded, which matches it by
					// pendingPlaylistId.
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
					sendError(getString(R.string.player_error_no_playlist));
				}
			}
			else
			{
				// Clearing the wait keeps a load that finishes later from replacing this playlist
				// or restarting playback.
				pendingPlaylistId = null;
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				// Read before moving, because a stopped player only changes the selection and
				// starts nothing.
				boolean active = state != PlaybackState.Stopped;
				if (ACTION_NEXT.equals(action))
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				else
				{
					playlist.previous();
				}
				if (active && playlist.getCurrentItem() != null)
				{
					startTrack(playlist.getCurrentIndex());
				}
				else
				{
					broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		state = PlaybackState.Stopped;
		stopForeground(true);
		// Cleared only when it still refers to this object, so a newer instance's reference is
		// kept.
		if (instance != null && instance.get() == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// Without a playlist, the mode reads as SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether binding with START plays the playlist's current track when nothing plays.
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * The current track comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming()
	{
		return hasCurrentTrack() && !currentItem.isAsset();
	}

	/**
	 * A track is loaded in the player (preparing, playing or paused).
	 */
	public boolean hasCurrentTrack()
	{
		return player != null && currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Milliseconds into the current track, or -1 before it is prepared.
	 */
	public int getPosition()
	{
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
		{
			return player.getCurrentPosition();
		}
		return -1;
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return "";
		}
		// An untitled item shows its address; no item shows "".
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Stops and forgets the current track, so the next play starts it from the beginning.
	 */
	public void stopPlayback()
	{
		stop();
		currentItem = null;
	}

	/**
	 * An index outside the playlist means its current track, or the first. The paused current
	 * track resumes; the one already playing or preparing goes on.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.player_error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// For example, index -1 with current index 2 plays 2; with no valid current index it
			// plays 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}

		// Same track means a player exists, the index is already current, and the loaded item
		// still matches that entry.
		boolean sameTrack = player != null && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index));
		if (sameTrack && state == PlaybackState.Paused)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else if (!sameTrack || state == PlaybackState.Stopped)
		{
			startTrack(index);
		}
	}

	private void startTrack(int index)
	{
		// The old player is released first, so its callbacks stop and one player exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		// Receivers learn the new track and its text before preparing starts, even if preparing
		// then fails.
		broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(text);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// With folder "radio1" and uri "a.mp3" the asset opened is "radio1/a.mp3". With no
				// folder, the uri is used as is.
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer does not need the descriptor after setDataSource, so it is closed at
				// once.
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			setState(PlaybackState.Preparing);
			// Preparing runs asynchronously; onPrepared starts playback, or onError reports the
			// failure.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that startTrack has already replaced are ignored.
		if (mp == player)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp == player)
		{
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.COMPLETED);
			}
			// When the playlist leaves no current item after advancing, playback stops and the
			// service may end.
			if (playlist != null && playlist.getCurrentItem() != null)
			{
				startTrack(playlist.getCurrentIndex());
			}
			else
			{
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
		{
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move to the next track.
		return true;
	}

	private void pause()
	{
		if (player != null && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// A call when nothing is loaded and the state is already Stopped changes nothing and sends
		// no broadcast.
		if (state != PlaybackState.Stopped || player != null)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			stopSelf(lastStartId);
		}
	}

	private void fail()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The message is built after release but still names currentItem, which fail keeps.
		sendError(getString(R.string.player_error_playing, getNowPlayingText()));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist carries the state too, for code that holds the playlist rather than the
			// service.
			playlist.playbackState = newState;
		}

		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);

		// Removing first keeps a single position loop, however often the state changes.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
		{
			handler.post(positionUpdater);
		}
		updateNotification();
	}

	private void sendError(String message)
	{
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Playing: a foreground notification. Paused: the same notification, no longer foreground.
	 * Stopped: none. While preparing, whatever was shown stays.
	 */
	private void updateNotification()
	{
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			notificationManager.cancel(R.id.audio_player_notification);
			return;
		}
		// Nothing is redrawn while preparing, so the previous track's notification stays until
		// playback starts or fails.
		if (state == PlaybackState.Preparing)
		{
			return;
		}

		boolean playing = state == PlaybackState.Playing;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
			.setContentTitle(getNowPlayingText())
			.setContentText(getString(playing ? R.string.player_playing : R.string.player_paused))
			.setOngoing(playing)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.addAction(android.R.drawable.ic_media_previous, getString(R.string.player_previous), action(ACTION_PREVIOUS))
			.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
				getString(playing ? R.string.player_pause : R.string.player_play), action(playing ? ACTION_PAUSE : ACTION_PLAY))
			.addAction(android.R.drawable.ic_media_next, getString(R.string.player_next), action(ACTION_NEXT))
			.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.player_stop), action(ACTION_STOP));

		if (playlist != null && playlist.id != null)
		{
			// The playlist's id is its screen's class name; that screen opens without playing anything.
			Intent open = new Intent().setClassName(this, playlist.id);
			open.putExtra("AutoPlayTrack", -1);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one content intent and refreshes its
			// extras for the current playlist.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
		}

		Notification notification = builder.build();
		if (playing)
		{
			// Foreground only while playing. A paused player leaves the foreground but keeps its
			// notification under the same id.
			startForeground(R.id.audio_player_notification, notification);
		}
		else
		{
			stopForeground(false);
			notificationManager.notify(R.id.audio_player_notification, notification);
		}
	}

	private PendingIntent action(String action)
	{
		// The action's hashCode as request code gives each button its own PendingIntent, so they
		// do not replace one another.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
			immutableFlag());
	}

	private static int immutableFlag()
	{
		// FLAG_IMMUTABLE exists from Android 6 (API 23); earlier versions get no flag.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}
}
