/*
 * Runs one test per station ID that a regular expression finds in the manifest. Each run opens
 * that station through AppDriver with its own stream URL and stops the driver afterwards.
 * Reflection confirms that a field of type AudioCacheService is set, and the latest toast is
 * checked after each indicator click. The track info dialog is awaited the same way the
 * single-station test does it.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every station screen that the manifest registers, run from the start screen as a user would: it
 * opens, binds the cache service, shows its playlist, turns shuffle and repeat through their
 * indicators, plays the first row and shows the stand-in station server's figures as track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest
{
	/**
	 * The name pattern labels each run as Radio followed by its ID.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static Collection<Object[]> stations() throws Exception
	{
		Collection<Object[]> stations = new ArrayList<>();
		// The path is relative to the working directory, so the test must run from the module
		// folder. The pattern needs name to be the first attribute of <activity>, written as
		// ".Radio" plus digits; activities declared any other way are not found.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		Matcher station = Pattern.compile("<activity android:name=\"\\.Radio(\\d+)\"").matcher(manifest);
		while (station.find())
		{
			stations.add(new Object[] {station.group(1)});
		}
		return stations;
	}

	private final String id;
	private AppDriver driver;
	private Activity screen;

	public StationScreensTest(String id)
	{
		this.id = id;
	}

	@Before
	public void open() throws Exception
	{
		driver = new AppDriver();
		// Each station's stream URL is built from its ID on port 8000.
		AppDriver.playable("http://127.0.0.1:8000/" + id + "/");
		screen = driver.openStation(id).get();
	}

	@After
	public void close()
	{
		driver.stop();
	}

	@Test
	public void playsTheFirstRowAndShowsTheStationsFigures() throws Exception
	{
		RecyclerView list = driver.awaitPlaylist(screen);
		boolean cacheBound = false;
		// Only fields declared on the activity's own class are checked, and only an exact
		// AudioCacheService type counts when its value is not null.
		for (Field field : screen.getClass().getDeclaredFields())
		{
			field.setAccessible(true);
			cacheBound |= field.getType() == AudioCacheService.class && field.get(screen) != null;
		}
		assertTrue("not bound to the cache", cacheBound);
		// The shuffle indicator turns shuffle on and off; the repeat indicator goes one, all, off.
		int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off,
			R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		// Clicks 0 and 1 go to the shuffle indicator, and clicks 2 to 4 go to the repeat
		// indicator. The expected toasts assume both modes start off.
		for (int i = 0; i < toasts.length; i++)
		{
			screen.findViewById(i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		final TextView title = (TextView) screen.findViewById(R.id.track_title);
		driver.await("playing", () -> ("Station " + id + " live").equals(title.getText().toString()));

		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		driver.await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Unlike the single-station helper, this reads the text without checking visibility, so
		// "Station is online" must actually be present.
		String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(figures, figures.contains("Station is online"));
	}
}
