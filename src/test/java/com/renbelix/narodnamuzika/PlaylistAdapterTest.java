/*
 * Builds a two-track playlist with track 1 current and paused, shows it through PlaylistAdapter in
 * a RecyclerView inside a bare activity, and checks the row titles, the state mark on the current
 * row only, and that a tap and a long press reach the two listeners with the right positions.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
	@Test
	public void rowsShowTitlesMarkTheCurrentTrackAndRouteTapAndLongPress()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The arrays give one entry per track: files, titles, empty descriptions and track types.
		Playlist playlist = new Playlist.PlaylistExpander("test", "Radio/list")
			.expand(new String[] { "one.mp3", "two.mp3" }, new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "asset", "asset" })
			.build();
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		final List<String> calls = new ArrayList<>();
		PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				calls.add("click " + position);
			}
		}, new PlaylistAdapter.ContextMenuListener()
		{
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position)
			{
				calls.add("menu " + position);
				// Uses the row position as the menu item id.
				menu.add(1, position, 0, "Set as ringtone");
			}
		}, playlist, R.layout.audio_list_row);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Idling lets the layout pass run, so both rows exist as children.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, recycler.getChildCount());
		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		// A row that is not current keeps the mark hidden but still laid out.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
		ImageView mark = (ImageView) second.findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The Paused state selects the row_paused drawable.
		assertEquals(R.drawable.row_paused, shadowOf(mark.getDrawable()).getCreatedFromResId());

		second.performClick();
		first.performLongClick();
		// The tap reports row 1 and the long press builds the menu for row 0, each exactly once.
		assertEquals("[click 1, menu 0]", calls.toString());
	}
}
