/*
 * Checks AudioService on its own, through the order of the local broadcasts it sends. setUp
 * records each broadcast as a short string, registers only the song as playable, so the live
 * stream fails to open, and creates the service. Each test hands it a playlist or a load request,
 * then feeds intents through start, which idles the main looper after every intent so that the
 * broadcasts and state can be checked step by step.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Each entry is the action after its last dot, plus a colon and the state extra when there is
	 * one, e.g. STATE_CHANGED:Playing.
	 */
	private final List<String> events = new ArrayList<>();
	private Application app;
	private AudioService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
			AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR})
		{
			filter.addAction(action);
		}
		// An intent filter matches only when the filter holds every category the intent carries,
		// so the default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String name = intent.getAction().replaceAll(".*\\.", "");
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				events.add(state != null ? name + ":" + state : name);
			}
		}, filter);
		// The song plays; the live stream was never registered, so the player refuses it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/song.mp3"),
			new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Only created; nothing plays until a play intent comes in.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private void start(Intent intent)
	{
		// The start id is always 1; idling afterwards delivers what the service posted for this
		// intent.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAnItemWithItsBroadcastsAndNotification()
	{
		Playlist playlist = PlaylistTest.threeTracks("stream", "file", "asset");
		service.setPlaylist(playlist);
		// Starts at index 1, the second of the three tracks.
		start(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));

		// The track and the text change before preparing begins, and the first position follows
		// Playing.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing,"
			+ " POSITION_CHANGED]", events.toString());
		assertTrue(service.isPlaying() && service.isStreaming() && service.hasCurrentTrack());
		assertEquals("Song", service.getNowPlayingText());
		assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Two seconds of looper time while playing bring further POSITION_CHANGED broadcasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("POSITION_CHANGED", events.get(events.size() - 1));

		events.clear();
		start(new Intent(service.getPauseAction()));
		start(new Intent(service.getPlayAction()));
		start(new Intent(service.getStopAction()));
		assertEquals("[STATE_CHANGED:Paused, STATE_CHANGED:Playing, POSITION_CHANGED, STATE_CHANGED:Stopped]",
			events.toString());
		assertTrue(service.isStopped());
		// A stopped service reports its position as -1.
		assertEquals(-1, service.getPosition());

		// The previous track is the live stream, which the player cannot open: an error, then stopped.
		events.clear();
		start(new Intent(service.getPlayAction()));
		// Previous moves from index 1 to index 0, which the player refuses, so Stopped and then
		// ERROR are the last two broadcasts while the playlist stays at 0.
		start(new Intent(service.getPreviousAction()));
		assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 2));
		assertEquals("ERROR", events.get(events.size() - 1));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void destroyedWhilePlayingSendsNoMorePositions()
	{
		service.setPlaylist(PlaylistTest.threeTracks("stream", "file", "asset"));
		start(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
		assertTrue(service.isPlaying());

		// After onDestroy, three seconds of looper time bring no broadcast at all, so the pending
		// position updates must be gone.
		service.onDestroy();
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[]", events.toString());
	}

	@Test
	public void playWithALoadIntentWaitsForThatPlaylist()
	{
		Intent load = new Intent("com.renbelix.narodnamuzika.Radio1.PlaylistManager.action.LOAD")
			.setClassName(app, "com.renbelix.narodnamuzika.Radio1_PlaylistManager");
		Intent play = new Intent(service.getPlayAction())
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.renbelix.narodnamuzika.Radio1")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		start(play);

		// The play does not start yet: the service only fires the load intent, which shows up as a
		// started service, and holds no playlist.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertNull(service.getPlaylist());

		Playlist other = PlaylistTest.threeTracks("stream", "file", "asset");
		other.id = "com.renbelix.narodnamuzika.Radio2";
		// A loaded playlist whose id differs from the awaited one is ignored.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.getPlaylist());

		Playlist loaded = PlaylistTest.threeTracks("stream", "file", "asset");
		// This one is taken: it becomes the service's playlist, is moved to the requested index 1
		// and plays.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
