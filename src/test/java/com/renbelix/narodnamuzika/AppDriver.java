/*
 * Stands in for Android around the app under test. The constructor claims the fixed station port,
 * retrying while it is busy, and registers a binder for every intent the screens bind with, so
 * that binding and starting reach one shared instance per service class. openStation builds
 * MainActivity, clicks the station's row and builds the screen that click asked for. runServices
 * then feeds every recorded start to those same instances and idles the main looper, and await
 * repeats that until a condition holds. stop must be called last, to destroy the services and free
 * the port.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

/**
 * Drives the app in tests as Android would: starts the start screen, opens a station from it,
 * hands the screens the services they bind and runs every service the app starts.
 */
final class AppDriver
{
	final Application app = RuntimeEnvironment.getApplication();
	final StationServer server;
	/**
	 * One instance per service class, shared by bind and runServices, so a started service is the
	 * very object the screens are bound to.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric lists a bindService intent among the started ones; binding starts nothing. */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Incremented before each onStartCommand, so every start gets a new id, as it would from the
	 * system.
	 */
	private int startId;

	AppDriver() throws Exception
	{
		// The stations' arrays name the stand-in on 127.0.0.1:8000; another build may hold it a while.
		StationServer started = null;
		// Retries every 100 ms while the port is busy; once tries passes 600, after about a minute
		// of sleeping, the BindException is rethrown.
		for (int tries = 0; started == null; tries++)
		{
			try
			{
				started = StationServer.start("127.0.0.1", 8000);
			}
			catch (java.net.BindException e)
			{
				if (tries > 600)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
		server = started;
		// Each intent bound here gets the same instance's binder: START and PLAY for the audio
		// service, START and a plain intent for the cache service.
		bind(AudioService.class, new Intent("com.renbelix.narodnamuzika.audio.action.START"));
		bind(AudioService.class, new Intent("com.renbelix.narodnamuzika.audio.action.PLAY"));
		bind(AudioCacheService.class, new Intent("com.renbelix.narodnamuzika.AudioCache.action.START"));
		bind(AudioCacheService.class, new Intent());
	}

	void stop()
	{
		// Only services created through service() are destroyed; the server goes last so the port
		// is free for the next driver.
		for (Service service : services.values())
		{
			service.onDestroy();
		}
		server.stop();
	}

	/** The player plays nothing under Robolectric: each source is registered as playable. */
	static void playable(String uri)
	{
		// The shadow player accepts the source with a 600000 ms (ten minute) duration and a
		// preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	private void bind(Class<? extends Service> type, Intent intent)
	{
		// The component has to be set before the FilterComparison is stored, since runServices
		// compares against recorded intents that carry one.
		intent.setClass(app, type);
		bindIntents.add(new Intent.FilterComparison(intent));
		Service service = service(type);
		ShadowApplication shadow = shadowOf(app);
		// From now on a bindService with this intent returns this instance's onBind result under
		// the given component name.
		shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T> T service(Class<T> type)
	{
		// Built and created through Robolectric the first time a class is asked for, then kept;
		// the unchecked cast holds only for Service classes.
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService((Class<? extends Service>) type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Launches the app and taps the station's row on the start screen. */
	ActivityController<? extends Activity> openStation(String id) throws Exception
	{
		// Launches MainActivity the way the launcher would; setup runs it through create, start
		// and resume.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		Activity start = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The station list is taken as the first child of the activity's content view.
		ListView list = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// The row text is the string resource named Radio plus the id plus _activity_title, e.g.
		// id 194808 reads Radio194808_activity_title.
		String title = start.getString(start.getResources().getIdentifier("Radio" + id + "_activity_title", "string", start.getPackageName()));
		for (int i = 0; i < list.getCount(); i++)
		{
			// Every row whose text matches is clicked; when none does, no activity is started and
			// the assertion below reports the station.
			if (title.equals(list.getItemAtPosition(i).toString()))
			{
				list.performItemClick(null, i, i);
			}
		}
		// The click only records the start; the driver builds that screen itself, as the class
		// named in the recorded intent.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertNotNull("no row for station " + id, intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		// Handles the starts the new screen made while setting up, so the returned screen already
		// has its services running.
		runServices();
		return screen;
	}

	/** Runs the services that were started (a service class has one instance) and idles the main thread. */
	void runServices()
	{
		// Idles first, so work posted to the main thread, which may itself start services, is done
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// FilterComparison ignores extras, so a PLAY start that carries a track index equals
			// the bound PLAY intent; the extra marks it as a real start rather than a bind echo.
			if (bindIntents.contains(new Intent.FilterComparison(intent)) && !intent.hasExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX"))
			{
				continue;
			}
			try
			{
				Service service = (Service) service(Class.forName(intent.getComponent().getClassName()));
				// an IntentService's worker thread handles the intent; results come back on the main thread
				service.onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			// Idles after each start, so results posted back to the main thread are handled before
			// the next intent is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs services and the main thread until the condition holds (10 s at most). */
	void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Deadline 10000 ms ahead; the condition is checked after each pump, so a condition that
		// turns true on the final pump still passes even if the deadline has gone by.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			runServices();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// 20 ms pause so the services' background threads can progress between pumps.
			Thread.sleep(20);
		}
	}

	/** Waits until the screen's list shows rows, and returns the list. */
	RecyclerView awaitPlaylist(Activity screen) throws InterruptedException
	{
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		await("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		// Measuring and laying out in a 480 by 800 area makes the adapter create row views, which
		// the caller can then click.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}
}
