/*
 * Drives one station screen as a user would. Before each test the stream URL is handed to
 * AppDriver.playable and the station is opened through the driver; after each test the driver is
 * stopped. Helpers wait for the playlist and tap its first row, pick options and context items
 * with Robolectric menu items, and step the main looper to watch the time label blink. The tests
 * check the state of AudioService, the intents sent for next, previous, share, notification and
 * up, and the shuffle and repeat modes kept across a restart.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first station, run from the start screen as a user would: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class Radio194808Test
{
	/**
	 * The same URL is given to AppDriver.playable and expected in the share text, so the two must
	 * stay equal.
	 */
	private static final String STREAM = "http://127.0.0.1:8000/194808/";
	private AppDriver driver;
	/**
	 * The controller is kept so tests can pause, stop, restart and destroy the same activity that
	 * screen refers to.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	@Before
	public void open() throws Exception
	{
		driver = new AppDriver();
		AppDriver.playable(STREAM);
		controller = driver.openStation("194808");
		screen = controller.get();
	}

	@After
	public void close()
	{
		driver.stop();
	}

	private TextView text(int id)
	{
		return (TextView) screen.findViewById(id);
	}

	/**
	 * Waits until the title shows the live stream's title. Later checks on service state, the
	 * share text and notifications depend on playback having started.
	 */
	private void playFirstRow() throws Exception
	{
		RecyclerView list = driver.awaitPlaylist(screen);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		driver.await("playing", () -> "Station 194808 live".equals(text(R.id.track_title).getText().toString()));
	}

	private boolean selectOption(int id)
	{
		return screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/**
	 * The dialog may appear only after the screen's work completes, so the helper waits until it
	 * exists and holds the figures view. A figures view that is not visible counts as no figures
	 * and yields "".
	 */
	private String trackInfoFigures() throws Exception
	{
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		driver.await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View figures = dialog.findViewById(R.id.shoutcast_text);
		return figures.getVisibility() == View.VISIBLE ? ((TextView) figures).getText().toString() : "";
	}

	/** The time label's visibility after two blink ticks: the first that differs from the given one, else that one. */
	private int blinkedVisibility(int from)
	{
		// Each tick advances the main looper by 500 ms, which gives a blinking label two chances
		// to change whatever point of its cycle it was in.
		for (int tick = 0; tick < 2; tick++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (text(R.id.time_current).getVisibility() != from)
			{
				return text(R.id.time_current).getVisibility();
			}
		}
		return from;
	}

	@Test
	public void tappingARowPlaysItAndTheTimeFollowsPausesAndStops() throws Exception
	{
		playFirstRow();
		// Three simulated seconds, followed by running the services, let the position advance. The
		// pattern accepts 0:01 to 0:09 so the exact timing does not matter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		driver.runServices();
		assertTrue(text(R.id.time_current).getText().toString(), text(R.id.time_current).getText().toString().matches("0:0[1-9]"));

		screen.findViewById(R.id.pause).performClick();
		driver.runServices();
		assertEquals(AudioService.PlaybackState.Paused, driver.service(AudioService.class).getState());
		int before = text(R.id.time_current).getVisibility();
		assertTrue("the paused time blinks", blinkedVisibility(before) != before);
		// Once the activity is stopped, its label must keep the same visibility through both
		// ticks.
		controller.pause().stop();
		before = text(R.id.time_current).getVisibility();
		assertEquals("a stopped screen does not blink", before, blinkedVisibility(before));
		controller.restart().resume();
		driver.runServices();
		// The check starts from VISIBLE, so a label that came back already hidden and then stayed
		// still would fail.
		assertTrue("it blinks again on return", blinkedVisibility(View.VISIBLE) != View.VISIBLE);

		screen.findViewById(R.id.stop).performClick();
		driver.runServices();
		// Stopping resets the time to 0:00 and leaves the label visible, so blinking does not stop
		// it in its hidden state.
		assertEquals("0:00", text(R.id.time_current).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.time_current).getVisibility());
	}

	@Test
	public void nextAndPreviousGoToTheService() throws Exception
	{
		playFirstRow();
		screen.findViewById(R.id.next).performClick();
		// The click only starts the service with an action. The test reads that action without
		// checking which track follows.
		Intent next = shadowOf(driver.app).peekNextStartedService();
		assertEquals("com.renbelix.narodnamuzika.audio.action.NEXT", next.getAction());
		driver.runServices();
		screen.findViewById(R.id.prev).performClick();
		assertEquals("com.renbelix.narodnamuzika.audio.action.PREVIOUS", shadowOf(driver.app).peekNextStartedService().getAction());
	}

	@Test
	public void trackInfoShowsTheStationServersFigures() throws Exception
	{
		driver.awaitPlaylist(screen);
		String figures = trackInfoFigures();
		assertTrue(figures, figures.contains("Station is online") && figures.contains("Bitrate: 64 kbit/s"));
	}

	@Test
	public void trackInfoOfAServerThatIsDownShowsNoFigures() throws Exception
	{
		driver.awaitPlaylist(screen);
		// The server is stopped after the playlist has loaded, so only the track info request
		// fails, and the helper returns "" because no figures are shown.
		driver.server.stop();
		assertEquals("", trackInfoFigures());
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception
	{
		playFirstRow();
		assertTrue(selectOption(R.id.share));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The expected text is "Listening to ", then the current title, a space and the stream
		// URL.
		assertEquals("Listening to Station 194808 live " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterARestart() throws Exception
	{
		driver.awaitPlaylist(screen);
		selectOption(R.id.shuffle_mode_on);
		selectOption(R.id.repeat_mode_all);
		// The first screen is fully destroyed and a fresh one is opened. The modes are then read
		// from the service's playlist after playback, so they must have been kept outside that
		// activity.
		controller.pause().stop().destroy();
		screen = driver.openStation("194808").get();
		playFirstRow();
		Playlist playlist = driver.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception
	{
		driver.awaitPlaylist(screen);
		assertTrue(selectOption(R.id.goto_current_track));
		// No row has been played yet, so the screen can only report that there is no current
		// track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNotificationReopensTheScreen() throws Exception
	{
		playFirstRow();
		NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is taken as the playback one, so this relies on playback being
		// the first thing to post a notification.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Radio194808.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		// A new activity built from the notification's intent shows the live title after the
		// services run, so it takes its state from the running service.
		Activity again = Robolectric.buildActivity(Radio194808.class, reopen).setup().get();
		driver.runServices();
		assertEquals("Station 194808 live", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void upReturnsToTheStartScreen() throws Exception
	{
		assertTrue(selectOption(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertNotNull(up);
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Up leads to MainActivity without the fromNotification extra, unlike the notification's
		// intent.
		assertFalse(up.hasExtra("fromNotification"));
	}
}
