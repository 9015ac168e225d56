/*
 * Exercises the offline cache service against a local HTTP server that serves three paths: a
 * complete song, an HTML page under an .mp3 name, and a song whose second part is held back by a
 * latch. setUp resets the stored maps, starts the server and creates the cache service; each test
 * then reaches it through bind(). waitFor calls pump, which runs every helper service the cache
 * starts (one controller per class) and idles the main looper, until a condition holds. Every
 * controller built is kept in created, and tearDown destroys them all after opening the latch and
 * before stopping the server.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline cache as a station screen drives it: started with DOWNLOAD and DELETE intents, bound
 * with the shared and the per-station cache file, while the helper services it starts are run as
 * Android would run them, each class as one instance. Tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String PREFIX = "com.renbelix.narodnamuzika.";
	/**
	 * 30000 bytes, filled in setUp with the low eight bits of each index, so a wrong offset or a
	 * short copy shows in the byte comparison.
	 */
	private static final byte[] SONG = new byte[30000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Helper service controllers by class name, in the order first started; later starts of a
	 * class reuse its controller.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final List<ServiceController<?>> created = new ArrayList<>();
	/**
	 * Holds the /slow.mp3 response after its first 10000 bytes until counted down, or for 10 s at
	 * most.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception
	{
		for (int i = 0; i < SONG.length; i++)
		{
			SONG[i] = (byte) i;
		}
		// The maps kept under both file names are set to null before each test, so items from one
		// test are not seen in the next.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Radio194808_cache.dat", null);
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length is the full 30000 bytes, so a body cut short cannot pass for a
			// complete one.
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		// Answers 200 with an HTML type and body despite the .mp3 path; the test expects this
		// download to end in ERROR.
		server.createContext("/page.mp3", exchange -> {
			byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			OutputStream body = exchange.getResponseBody();
			// Sends and flushes one third of the song, so the client reaches DOWNLOADING while the
			// remaining 20000 bytes wait on the latch.
			body.write(SONG, 0, 10000);
			body.flush();
			try
			{
				slowRelease.await(10, TimeUnit.SECONDS);
				body.write(SONG, 10000, SONG.length - 10000);
			}
			catch (InterruptedException | java.io.IOException e)
			{
				// the client went away
			}
			exchange.close();
		});
		server.start();
		// Only created; each test starts it with an intent or binds it itself.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		created.add(cache);
	}

	@After
	public void tearDown()
	{
		// Opens the latch first, so a /slow.mp3 handler still waiting finishes its exchange
		// instead of holding on until its 10 s run out.
		slowRelease.countDown();
		for (ServiceController<?> controller : created)
		{
			controller.destroy();
		}
		server.stop(0);
	}

	@Test
	public void downloadStoresTheFileFiresAutoplaySavesTheMapAndDeleteRemovesIt() throws Exception
	{
		String uri = url("/song.mp3");
		// Its broadcast is found later among the application's sent broadcasts by its action
		// alone.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// A screen that is not bound yet starts the download; its connection comes up afterwards.
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
				.putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		final AudioCacheService service = bind();

		// Each waitFor round pumps the helper services, which is what moves the download started
		// above along to DOWNLOADED.
		waitFor("DOWNLOADED", () -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		CacheItem item = service.getCacheItem(uri);
		assertTrue(item.downloaded);
		File file = new File(service.getFilePath(item.fileName));
		// The stored file must equal the served bytes exactly.
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(broadcastSent("test.AUTOPLAY"));

		final File saved = app.getFileStreamPath("audio_cache.dat");
		// The map file may be written some time after the download ends, so its existence is
		// polled.
		waitFor("saved map", () -> saved.exists());
		// Reading the saved file back shows that the downloaded flag and the file name survive
		// saving.
		CacheItem stored = AudioCacheLoader.readMap(saved).getItem(uri);
		assertTrue(stored.downloaded);
		assertEquals(item.fileName, stored.fileName);

		// Deleting the local file needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cache.withIntent(new Intent(PREFIX + "AudioCache.action.DELETE")
				.putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 2);
		waitFor("deleted", () -> !service.isDownloaded(uri));
		assertFalse(file.exists());
		// A delete does not remove the item: it returns to READY with its file gone.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
	}

	@Test
	public void htmlAnswerEndsInErrorAndCancelStopsARunningDownload() throws Exception
	{
		final AudioCacheService service = bind();
		final String page = url("/page.mp3");
		// The call returns true at once; the failure shows only later, in the item's state.
		assertTrue(service.download(page, false, false, null));
		waitFor("ERROR", () -> service.getCacheItem(page).state == CacheItem.CacheState.ERROR);
		assertFalse(new File(service.getPath(page)).exists());

		final String slow = url("/slow.mp3");
		// Only queues the download; the wait below pumps until the transfer has started and is
		// held by the latch.
		service.enqueueDownload(slow);
		waitFor("DOWNLOADING", () -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
		// The cancel arrives while the server holds back the body; pumping before opening the
		// latch means the cancel, not the end of the data, decides the outcome.
		service.cancelDownload(slow);
		pump();
		slowRelease.countDown();
		waitFor("CANCELLED", () -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(service.getPath(slow)).exists());
		// Neither the final file nor its .part file may be left behind.
		assertFalse(new File(service.getPath(slow) + ".part").exists());
	}

	@Test
	public void perStationFileIsMergedIntoTheSharedFileAndRemoved() throws Exception
	{
		// The shared file gets one READY item and the per-station file one downloaded item, both
		// written where bind() will look for them.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setStatus("http://127.0.0.1/shared.mp3", CacheItem.CacheState.READY);
		AudioCacheSaver.writeMap(shared.getItems(), app.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap station = new AudioCacheMap(null);
		station.setStatus("http://127.0.0.1/station.mp3", CacheItem.CacheState.DOWNLOADED);
		station.setDownloaded("http://127.0.0.1/station.mp3", true);
		station.setFilename("http://127.0.0.1/station.mp3", "station.mp3");
		final File stationFile = app.getFileStreamPath("Radio194808_cache.dat");
		AudioCacheSaver.writeMap(station.getItems(), stationFile);

		final AudioCacheService service = bind();
		// The merge counts as done only when the per-station file is gone and the service holds
		// both items.
		waitFor("merged", () -> !stationFile.exists() && service.hasItem("http://127.0.0.1/shared.mp3")
				&& service.hasItem("http://127.0.0.1/station.mp3"));

		// Leaving the app destroys the service, which saves the merged map.
		cache.destroy();
		// Removed from created so tearDown does not destroy it a second time.
		created.remove(cache);
		// Polls the saved shared file for the station item; an IOException, while the file is
		// missing or still being written, counts as not yet.
		waitFor("saved", () -> {
			try
			{
				return AudioCacheLoader.readMap(app.getFileStreamPath("audio_cache.dat")).hasItem("http://127.0.0.1/station.mp3");
			}
			catch (java.io.IOException e)
			{
				return false;
			}
		});
		AudioCacheMap merged = AudioCacheLoader.readMap(app.getFileStreamPath("audio_cache.dat"));
		assertTrue(merged.hasItem("http://127.0.0.1/shared.mp3"));
		assertTrue(merged.isDownloaded("http://127.0.0.1/station.mp3"));
		assertEquals("station.mp3", merged.getItem("http://127.0.0.1/station.mp3").fileName);
	}

	/**
	 * What a station screen's cache connection does once bound.
	 */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind()
	{
		// Gets the service from the binder's serviceRef, then sets the shared file as current
		// before the per-station file is merged into it.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
		service.setCurrentFile("audio_cache.dat");
		service.mergeAndDeleteCache("Radio194808_cache.dat");
		return service;
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private boolean broadcastSent(String action)
	{
		// Matches on action only, among every broadcast the application has sent so far.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the services started so far, each class as one instance, and the main looper.
	 */
	@SuppressWarnings("unchecked")
	private void pump() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null)
			{
				// A class's first start builds and creates its controller with that intent; every
				// start, first or later, is then delivered with start id 1.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
				created.add(controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Idled after the queue is empty, so callbacks the services posted to the main thread run
		// before the condition is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		// 500 rounds with a 20 ms sleep: about 10 s plus the time the pumps take.
		for (int i = 0; i < 500; i++)
		{
			pump();
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
