/*
 * Exercises the playlist model with no screen involved. A helper expands parallel arrays of URIs,
 * titles, descriptions and type names into a built playlist. The tests then check the resulting
 * items, a JSON save and load round trip through the Robolectric application's files directory,
 * and the loader's status flags on missing and corrupt files. They also check current-index
 * movement under each repeat mode, and in-place expansion of m3u and pls playlists served by a
 * local HTTP server. Tests share only the files they write; each builds its own playlist.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The four arrays are index-aligned, so entry i of each describes the same track. The type
	 * names come from the caller; the first test passes "File" and still expects a downloadable
	 * item, so the names are matched regardless of case.
	 */
	static Playlist threeTracks(String... types)
	{
		// The second argument is kept whole as the playlist name, while its part before the slash
		// becomes the folder ("Radio1"), as the first test asserts.
		return new Playlist.PlaylistExpander("com.renbelix.narodnamuzika.Radio1", "Radio1/radio_playlist_1")
			.expand(new String[] {"http://127.0.0.1/live", "http://127.0.0.1/song.mp3", "intro.mp3"},
				new String[] {"Live", "Song", "Intro"}, new String[] {"d1", "d2", "d3"}, types)
			.build();
	}

	@Test
	public void builtFromArraysSavedAndLoadedBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = threeTracks("stream", "File", "asset");

		assertEquals("com.renbelix.narodnamuzika.Radio1", playlist.id);
		assertEquals("Radio1", playlist.folder);
		assertEquals(3, playlist.size());
		assertTrue(playlist.getItem(0).type.isLiveStream());
		assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).hasShareableUri());
		assertTrue(playlist.getItem(2).isAsset() && !playlist.getItem(2).hasShareableUri());
		// A freshly built playlist has no current track, reported as -1.
		assertEquals(-1, playlist.getCurrentIndex());

		// The index and the artist are changed after building, so the round trip proves that this
		// later state is written too, not only the expanded arrays.
		playlist.setCurrentIndex(1);
		playlist.getItem(1).artist = "Artist";
		new Playlist.PlaylistLoader(playlist).save(context, "Radio1_playlist.json");
		File file = new File(context.getFilesDir(), "Radio1_playlist.json");
		// 2 * 86400000 ms is two days. Back-dating the file shows that the loader reports the
		// file's modification time rather than the moment of loading.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		assertTrue(file.setLastModified(twoDaysAgo));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Radio1_playlist.json");
		Playlist loaded = loader.getPlaylist(context);
		// After a successful load, none of the failed, cancelled or running flags is set.
		assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
		// The file time is what the playlist service compares with its maximum age.
		assertEquals(twoDaysAgo / 1000, loader.timestamp / 1000);
		assertNotSame(playlist, loaded);
		// The loaded playlist is a new object, yet it equals the saved one under both comparison
		// methods.
		assertTrue(loaded.isIdentical(playlist) && loaded.isSamePlaylist(playlist));
		assertEquals("Radio1/radio_playlist_1", loaded.name);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Artist", loaded.getCurrentItem().artist);
		// Asset items are found by their plain relative name, with no base URL added.
		assertEquals(2, loaded.indexOfUri("intro.mp3"));
	}

	@Test
	public void missingFileIsNotFoundAndBadFileIsAnError() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try
		{
			missing.load(context, "Radio2_playlist.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
			// A missing file both throws and leaves the loader in its failed state.
			assertTrue(missing.hasFailed());
		}

		OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "Radio3_playlist.json"));
		// An array that is opened but never closed makes the JSON unparseable while the file
		// itself exists.
		out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		out.close();
		try
		{
			new Playlist.PlaylistLoader().load(context, "Radio3_playlist.json");
			fail();
		}
		catch (FileNotFoundException unexpected)
		{
			fail();
		}
		catch (IOException expected)
		{
			// ERROR_LOADING, not NOT_FOUND.
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = threeTracks("stream", "file", "asset");

		// Index 2 is the last track. Under the playlist's starting repeat mode, a manual next
		// stays there, a completed track ends playback (-1), and a manual next then previous from
		// no track ends on track 0.
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK replays the track on completion (0 stays 0), but a manual next still advances,
		// 0 to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps: from 1, two completions go to 2 and then 0, and previous from 0 wraps
		// back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void webPlaylistsAreFetchedAndExpandedInPlace() throws Exception
	{
		// Port 0 lets the system pick a free port, which base reads back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The m3u holds a live entry with length -1 and a relative path. The test expects that
		// path to be resolved against the playlist's own URL, giving base + "/music/song.mp3".
		serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1/one\n\n#EXTINF:180,Song\nmusic/song.mp3\n");
		serve(server, "/radio.pls", "[playlist]\nFile1=http://127.0.0.1/two\nLength1=-1\nNumberOfEntries=1\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			// The playlist row's description "Folk" is carried onto the entries it expands into.
			// The titles from #EXTINF replace the row title "Folk radio", while the pls entry has
			// none, so it keeps the row title "Second".
			String[] descs = {"", "Folk", ""};
			Playlist playlist = new Playlist.PlaylistExpander("com.renbelix.narodnamuzika.Radio4", "Radio4/list")
				.expand(new String[] {"intro.mp3", base + "/radio.m3u", base + "/radio.pls"},
					new String[] {"Intro", "Folk radio", "Second"}, descs, new String[] {"asset", "playlist", "stream"})
				.build();

			// Three rows become four items: the m3u row expands in place into two, so the asset
			// stays at 0 and the pls item lands at index 3.
			assertEquals(4, playlist.size());
			assertEquals("intro.mp3", playlist.getUri(0));
			AudioItem one = playlist.getItem(1);
			assertEquals("Station One", one.title);
			assertEquals("Folk", one.description);
			assertTrue(one.type.isLiveStream());
			AudioItem song = playlist.getItem(2);
			assertEquals(base + "/music/song.mp3", song.uri);
			assertTrue(song.isDownloadable());
			AudioItem two = playlist.getItem(3);
			assertEquals("Second", two.title);
			assertTrue(two.type.isLiveStream());

			// A web playlist that cannot be fetched fails the whole expansion.
			Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("id", "Radio4/list")
				.expand(new String[] {base + "/missing.m3u"}, new String[] {"x"}, descs, new String[] {"playlist"});
			// build returns null on failure. isCancelled being false tells a failed expansion
			// apart from a cancelled one.
			assertNull(broken.build());
			assertFalse(broken.isCancelled());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Radio4/list")
				.expand(new String[] {base + "/radio.m3u"}, new String[] {"x"}, descs, new String[] {"playlist"});
			// After expand the fetch is still pending, so cancelling before build makes build
			// return null with the cancelled flag set.
			assertTrue(cancelled.isPending());
			cancelled.cancel();
			assertNull(cancelled.build());
			assertTrue(cancelled.isCancelled());
		}
		finally
		{
			// stop(0) shuts the server down at once, so its port is released even when an
			// assertion has failed.
			server.stop(0);
		}
	}

	/**
	 * Answers every request under path with status 200 and the given body. The length is declared
	 * up front from the UTF-8 bytes, so the response carries a fixed content length rather than
	 * chunked encoding.
	 */
	private static void serve(HttpServer server, String path, String body)
	{
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
}
