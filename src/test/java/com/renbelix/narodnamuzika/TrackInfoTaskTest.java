/*
 * Runs the track info tasks against a StationServer started on a free port before each test, plus
 * a plain HttpServer for failing responses. Every listener and callback appends what it receives
 * to one shared list. run clears that list, executes a task, waits up to 20 s for it, idles the
 * main looper so the results posted there are delivered, and returns the list. The tag tests get
 * their metadata from Robolectric's MediaMetadataRetriever shadow, keyed by data source.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private StationServer station;
	private final List<Object> heard = new ArrayList<>();
	private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener()
	{
		@Override
		public void onResult(StreamInfo info)
		{
			heard.add(info);
		}

		@Override
		public void onError(String html, int code)
		{
			// The code and text are joined into one string, so a single equality check covers both
			// and keeps their order relative to the info that follows.
			heard.add(code + " " + html);
		}
	};
	private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
	{
		@Override
		public void onTrackInfo(StreamInfo info)
		{
			heard.add(info);
		}
	};
	private final TrackInfoCallback callback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			// Tags are recorded as [title, artist, album, year], and a null info as a single null
			// entry.
			heard.add(info == null ? null : Arrays.asList(info.title, info.artist, info.album, info.year));
		}
	};

	@Before
	public void startStation() throws Exception
	{
		station = StationServer.start("127.0.0.1", 0);
	}

	@After
	public void stopStation()
	{
		station.stop();
	}

	@SafeVarargs
	private final <P> List<Object> run(TrackInfoTask<P> task, P... params) throws Exception
	{
		heard.clear();
		// get blocks until the background work ends, but callbacks posted to the main thread
		// arrive only after the looper is idled on the next line.
		task.execute(params).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void readsTheStationsStatusPageWhileSomeoneListensAndWhenOffline() throws Exception
	{
		String stream = "http://127.0.0.1:" + station.port() + "/195637/";
		StationServer.Station state = station.station("/195637/");
		state.title = "Kolo, kolo, naokolo";
		// An open connection that has requested the stream counts as a listener. Reading from it
		// makes sure the server has accepted the request before the status is fetched.
		try (Socket someone = new Socket("127.0.0.1", station.port()))
		{
			someone.getOutputStream().write("GET /195637/ HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			someone.getInputStream().read(new byte[64]);

			List<Object> heard = run(new StreamInfoTask(downloadListener), stream);
			assertEquals(1, heard.size());
			StreamInfo info = (StreamInfo)heard.get(0);
			// Status 1, one current, unique and peak listener, and the title set above are
			// expected; 32 and 64 are the maximum listeners and bitrate the test expects the
			// server to report.
			assertEquals(Arrays.asList(1, 1, 1, 1, 32, 64, "Kolo, kolo, naokolo"),
					Arrays.asList(info.status, info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate, info.getSongTitle()));
		}

		// With the station off air, the status is 0 and the title is empty, but the peak of 1
		// reached earlier is still reported.
		state.live = false;
		StreamInfo offline = (StreamInfo)run(new StreamInfoTask(downloadListener), stream).get(0);
		assertEquals(0, offline.status);
		assertEquals(1, offline.peakListeners);
		assertEquals("", offline.getSongTitle());
	}

	@Test
	public void eachStreamErrorReachesTheListenerThenTheEmptyInfo() throws Exception
	{
		// Binding port 0 and then closing the socket gives a port with nothing listening on it.
		int nobody;
		try (ServerSocket closed = new ServerSocket(0))
		{
			nobody = closed.getLocalPort();
		}
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/full/", exchange -> {
			byte[] body = "Server full".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.createContext("/web/", exchange -> {
			byte[] body = "<html><body>Welcome, listeners</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try
		{
			String noServer = "http://127.0.0.1:" + nobody + "/1/";
			String full = "http://127.0.0.1:" + other.getAddress().getPort() + "/full/";
			String web = "http://127.0.0.1:" + other.getAddress().getPort() + "/web/";
			// Each failure reaches the download listener first and is then followed by
			// StreamInfo.empty(). A refused connection gives -1 with the URL, an HTTP error gives
			// -2 with the body, and a page that is not a status page gives -3 with the URL.
			assertEquals(Arrays.asList("-1 " + noServer, StreamInfo.empty()), run(new StreamInfoTask(downloadListener), noServer));
			assertEquals(Arrays.asList("-2 Server full", StreamInfo.empty()), run(new StreamInfoTask(downloadListener), full));
			assertEquals(Arrays.asList("-3 " + web, StreamInfo.empty()), run(new StreamInfoTask(downloadListener), web));
			// A plain TrackInfoTask.Listener gets only the empty info, and it is the very instance
			// StreamInfo.empty() returns.
			assertSame(StreamInfo.empty(), run(new StreamInfoTask(listener), web).get(0));
		}
		finally
		{
			other.stop(0);
		}
	}

	@Test
	public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception
	{
		File file = File.createTempFile("track", ".mp3");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// The descriptor covers the file's 3 bytes. The shadow metadata is registered for the same
		// descriptor, offset 0 and length 3, so the task has to open the asset with those values
		// to find it.
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3);
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 3);
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kolo");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orchestra");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
		// Keys that were never registered come back null, here the album.
		assertEquals(Arrays.asList(Arrays.asList("Kolo", "Orchestra", null, "1975")), run(new AssetInfoTask(callback), asset));

		String remote = "http://127.0.0.1:" + station.port() + "/files/Kafana.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kafana");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in recordings");
		assertEquals(Arrays.asList(Arrays.asList("Kafana", null, "Stand-in recordings", null)), run(new RemoteInfoTask(callback), remote));
		// Given a StreamInfo listener instead of a tag callback, RemoteInfoTask reports only the
		// empty info.
		assertEquals(Arrays.asList(StreamInfo.empty()), run(new RemoteInfoTask(listener), remote));

		String missing = "http://127.0.0.1:" + station.port() + "/files/missing.mp3";
		// The shadow throws for this source, and the callback then receives null instead of tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("no such file"));
		assertEquals(Arrays.asList((Object)null), run(new RemoteInfoTask(callback), missing));
	}
}
