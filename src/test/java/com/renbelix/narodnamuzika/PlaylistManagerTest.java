/*
 * Each test queues intents and then runs the worker looper, taken by reflection so that it can be
 * paused while requests pile up. run starts the intents, idles the worker and then the main
 * looper, and returns the broadcasts the receiver set up in setUp has caught. The status is read
 * back from shared preferences named after the prefix without its final dot. The current playlist
 * is held statically by the service class, so each test seeds it before an EXPAND.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one playlist service (station 194808) by intent through its worker thread and checks the
 * local broadcasts it sends and the status it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.";
	/**
	 * Extras use this common prefix rather than the station's own.
	 */
	private static final String EXTRA = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	private static final String FILE = "Radio194808_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<Radio194808_PlaylistManager> controller;
	private Looper worker;
	/**
	 * Incremented for every start, so each start id differs, as it would from the system.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		controller = Robolectric.buildService(Radio194808_PlaylistManager.class).create();
		// IntentService keeps its worker looper private; reading the field lets tests pause and
		// idle that thread directly.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		worker = (Looper) looper.get(controller.get());
	}

	private Intent intent(String action)
	{
		// Every request names the playlist file; a later putExtra on the same key replaces it, as
		// the SAVE step below does.
		return new Intent(PREFIX + "action." + action, null, context, Radio194808_PlaylistManager.class)
			.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** The EXPAND request that a screen sends, with its station's track arrays. */
	private Intent expandWithTrackData()
	{
		// Resource ids of the station's track arrays, under the four extra names that EXPAND
		// reads.
		return intent("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio194808_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio194808_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio194808_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio194808_track_types);
	}

	/** The screen's unexpanded playlist of the station. */
	private static Playlist.PlaylistExpander unexpanded()
	{
		return new Playlist.PlaylistExpander("com.renbelix.narodnamuzika.Radio194808", "Radio194808/radio_playlist_194808");
	}

	private void start(Intent intent)
	{
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Lets the worker thread handle what was started, then delivers the broadcasts it sent. */
	private List<Intent> run(Intent... intents)
	{
		broadcasts.clear();
		for (Intent intent : intents)
		{
			start(intent);
		}
		// Worker first, so whatever it broadcasts is already posted when the main looper delivers
		// it to the receiver.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// The same list is returned each time and cleared by the next run, so a caller reads it
		// before running again.
		return broadcasts;
	}

	private static String action(Intent broadcast)
	{
		// PREFIX + "broadcast.PLAYLIST_SAVED" gives PLAYLIST_SAVED.
		return broadcast.getAction().substring((PREFIX + "broadcast.").length());
	}

	private String storedStatus()
	{
		// The preferences name is the prefix without its final dot:
		// com.renbelix.narodnamuzika.Radio194808.PlaylistManager.
		return context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
			.getString("STATUS", null);
	}

	@Test
	public void expandsSavesLoadsAndCancels()
	{
		// Nothing stored yet.
		Intent reply = run(intent("LOAD")).get(0);
		assertEquals("PLAYLIST_NOT_LOADED", action(reply));
		assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", storedStatus());

		// The screen hands over its unexpanded playlist and asks for it expanded and saved.
		Playlist.PlaylistExpander seed = unexpanded();
		seed.description = "Folk radio";
		// EXPAND works on the statically held current playlist, so the unexpanded one is placed
		// there first.
		Radio194808_PlaylistManager.setCurrentPlaylist(seed.build());
		// Expanding with save asked for sends two broadcasts, EXPANDED and then SAVED.
		List<Intent> replies = run(expandWithTrackData().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(2, replies.size());
		assertEquals("PLAYLIST_EXPANDED", action(replies.get(0)));
		assertEquals("com.renbelix.narodnamuzika.Radio194808", replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", action(replies.get(1)));
		assertEquals("SAVED", storedStatus());
		Playlist expanded = Radio194808_PlaylistManager.getCurrentPlaylist();
		// The station's arrays yield a single track.
		assertEquals(1, expanded.size());
		assertEquals("Station 194808 live", expanded.getItem(0).title);
		assertEquals("Folk radio", expanded.description);

		// A fresh file loads, under the default maximum age of a day.
		reply = run(intent("LOAD")).get(0);
		assertEquals("PLAYLIST_LOADED", action(reply));
		assertEquals("FRESH", storedStatus());
		Playlist loaded = Radio194808_PlaylistManager.getCurrentPlaylist();
		// LOAD puts in a new object whose content equals the saved playlist.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isIdentical(expanded));

		// Two days old: stale, unless the age check is turned off (the screens' load intent).
		assertTrue(new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		reply = run(intent("LOAD")).get(0);
		assertEquals("PLAYLIST_NOT_LOADED", action(reply));
		assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals("STALE", storedStatus());
		// The screens' load intent loads the same two-day-old file.
		assertEquals("PLAYLIST_LOADED", action(run(Radio194808_PlaylistManager.createLoadIntent(context, FILE)).get(0)));

		// SAVE writes the current playlist under the given name.
		reply = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")).get(0);
		assertEquals("PLAYLIST_SAVED", action(reply));
		assertEquals("SAVED", storedStatus());
		assertTrue(new File(context.getFilesDir(), "copy.json").exists());

		// A CANCEL that arrives while a load waits in the queue turns it into a cancellation.
		shadowOf(worker).pause();
		reply = run(intent("LOAD"), intent("CANCEL")).get(0);
		assertEquals("ERROR", action(reply));
		assertEquals("CANCELLED_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", storedStatus());
	}

	@Test
	public void aCancelledExpandIsReportedOnce()
	{
		Radio194808_PlaylistManager.setCurrentPlaylist(unexpanded().build());
		// Paused so the CANCEL is queued before the EXPAND runs.
		shadowOf(worker).pause();
		List<Intent> replies = run(expandWithTrackData(), intent("CANCEL"));
		// The cancelled expand is reported by one ERROR broadcast alone, with no EXPANDED or
		// SAVED.
		assertEquals(1, replies.size());
		assertEquals("ERROR", action(replies.get(0)));
		assertEquals("CANCELLED_EXPANDING", replies.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", storedStatus());
	}

	@Test
	public void anExpandWithoutTrackDataEndsInAnError()
	{
		Radio194808_PlaylistManager.setCurrentPlaylist(unexpanded().build());
		// An EXPAND without the four track array extras gives a single ERROR broadcast with
		// ERROR_EXPANDING.
		List<Intent> replies = run(intent("EXPAND"));
		assertEquals(1, replies.size());
		assertEquals("ERROR", action(replies.get(0)));
		assertEquals("ERROR_EXPANDING", replies.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_EXPANDING", storedStatus());
	}
}
