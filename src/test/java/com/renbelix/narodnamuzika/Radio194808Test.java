package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The first station, run from the start screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio194808Test
{
	private AppDriver driver;
	private Activity screen;

	@Before
	public void open() throws Exception
	{
		driver = new AppDriver();
		AppDriver.playable("http://127.0.0.1:8000/194808/");
		screen = driver.openStation("194808").get();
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
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		final TextView title = (TextView) screen.findViewById(R.id.track_title);
		driver.await("playing", () -> "Station 194808 live".equals(title.getText().toString()));

		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		driver.await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(figures, figures.contains("Station is online"));
	}
}
