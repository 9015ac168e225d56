/*
 * Launches MainActivity with a launcher intent, saves and prints its screen, then clicks every
 * list row. For each row it checks that a station activity opens whose title string matches the
 * row text, taking the station ID from the digits of the opened class name. When the station
 * system property equals one of those IDs, that station is also opened through AppDriver, its
 * playlist is awaited and its screen is saved. show renders the decor view at 480x800, writes a
 * PNG and prints the visible texts that collectTexts gathers depth-first.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher tap would. Also the README's start command: with -Dstation=ID it
 * opens that station from the start screen; each screen is saved as a PNG under the build folder
 * and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest
{
	@Test
	public void startScreenListsTheBuiltStationsAndOpensOne() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.renbelix.narodnamuzika", MainActivity.class.getName());
		Activity start = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show(start, "start");
		// The list is taken as the first child of the content view, with no layout wrapped around
		// it.
		ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// The array's first entry must name MainActivity, the screen the stations are opened from.
		String[] parents = start.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(MainActivity.class.getName(), parents[0]);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
		{
			titles.add(list.getItemAtPosition(i).toString());
		}
		String station = System.getProperty("station");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
		{
			// A null view is passed, with i used as both position and id, which is all that
			// opening a station needs here.
			list.performItemClick(null, i, i);
			Intent opened = shadowOf(start).getNextStartedActivity();
			assertNotNull(opened);
			// Removing every non-digit leaves the ID, for example
			// "com.renbelix.narodnamuzika.Radio194808" becomes "194808"; the package name has no
			// digits to get in the way.
			String id = opened.getComponent().getClassName().replaceAll("\\D", "");
			// The title resource is looked up by name. A station without a
			// "Radio<ID>_activity_title" string gives 0, and getString then fails.
			int titleRes = start.getResources().getIdentifier("Radio" + id + "_activity_title", "string", start.getPackageName());
			assertEquals(start.getString(titleRes), titles.get(i));
			// Without the property, station is null, so no screen beyond the start screen is
			// opened.
			if (id.equals(station))
			{
				ids.add(id);
			}
		}
		for (String id : ids)
		{
			// A new driver is used for each station and is stopped in finally even when waiting
			// for the playlist fails.
			AppDriver driver = new AppDriver();
			try
			{
				Activity screen = driver.openStation(id).get();
				driver.awaitPlaylist(screen);
				show(screen, "Radio" + id);
			}
			finally
			{
				driver.stop();
			}
		}
	}

	/** Saves the screen as a PNG and prints the texts it shows. */
	static void show(Activity activity, String name) throws Exception
	{
		// Idling first runs pending main-thread work, so the screen is complete before it is
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force a 480x800 layout whatever the configured display size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder comes from the screens.dir property, defaulting to target/screens relative to
		// the working directory; mkdirs does nothing if it already exists.
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + " (" + file + ")" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Any TextView subclass with non-empty text is included; empty ones add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
