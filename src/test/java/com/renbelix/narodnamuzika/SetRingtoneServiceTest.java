/*
 * Calls SetRingtoneService.onHandleIntent directly on a request naming an asset, and records the
 * action of every local broadcast the service sends. The success test serves the asset from a zip
 * built at run time through a subclass that overrides getAssets. It then checks that the default
 * alarm URI points to a MediaStore row under the alarms directory holding the same bytes. The
 * failure test uses the unchanged service with a name it cannot find, and expects only an error
 * broadcast and no alarm set.
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** The service with its assets taken from a test package that holds "Radio/tone.mp3". */
	public static class ServiceWithTestAssets extends SetRingtoneService
	{
		/**
		 * The field is static so the test can set it before Robolectric creates the service. It
		 * must be assigned before buildService is called.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets()
		{
			return assets;
		}
	}

	private final List<String> results = new ArrayList<>();
	private Context context;

	@Before
	public void listen()
	{
		context = RuntimeEnvironment.getApplication();
		// Both result actions and the default category are matched. A broadcast the filter does
		// not match would leave results empty and fail the equality checks.
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Each request asks for an alarm sound for an asset named by file in folder "Radio". The
	 * success test shows that this resolves to the zip entry "assets/Radio/tone.mp3".
	 */
	private static Intent request(String file)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(file, "Tone", "", AudioItem.TrackType.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		return intent;
	}

	@Test
	public void setsAnAssetAsAlarmSound() throws IOException
	{
		File zip = File.createTempFile("assets", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// Entries under "assets/" in an APK-style zip are what the asset manager exposes as
			// assets, so this one is read as "Radio/tone.mp3".
			out.putNextEntry(new ZipEntry("assets/Radio/tone.mp3"));
			out.write(new byte[] { 1, 2, 3 });
			out.closeEntry();
		}
		ServiceWithTestAssets.assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
		ServiceWithTestAssets service = Robolectric.buildService(ServiceWithTestAssets.class).create().get();

		service.onHandleIntent(request("tone.mp3"));
		// Idling the main looper delivers the local broadcasts the service posted before results
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast is expected, and it is RINGTONE_SET.
		assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", results.toString());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		try (Cursor row = context.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null))
		{
			row.moveToFirst();
			// The row is checked for the alarms directory, the asset's own file name and the alarm
			// flag set to 1.
			assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_ALARMS));
			assertEquals("tone.mp3", row.getString(1));
			assertEquals(1, row.getInt(2));
		}
		try (InputStream copy = context.getContentResolver().openInputStream(alarm))
		{
			// The stored copy must contain exactly the three bytes written into the zip.
			assertArrayEquals(new byte[] { 1, 2, 3 }, copy.readAllBytes());
		}
	}

	@Test
	public void broadcastsErrorForAMissingFile()
	{
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

		service.onHandleIntent(request("missing.mp3"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[" + SetRingtoneService.ERROR + "]", results.toString());
		// On failure the default alarm URI is left unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
