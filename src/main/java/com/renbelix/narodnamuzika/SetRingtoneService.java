/*
 * onHandleIntent reads the item, asset folder and sound type from the intent, opens the item's
 * bytes with openSource, has saveToMediaStore write them to a new media store entry, and makes
 * that entry the default for the type. saveToMediaStore closes the source stream, and copy closes
 * the output stream. Any IOException or RuntimeException on the way turns the broadcast into
 * ERROR.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm sound. The item's file
 * (an asset under the playlist folder, the offline cache's copy, or else the remote file) is
 * copied to the matching public folder of external storage through the media store and handed to
 * RingtoneManager. The local broadcast RINGTONE_SET or ERROR tells the screen how it went.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Intent extras: AUDIO_ITEM is the parcelable AudioItem, AUDIO_FOLDER the asset folder it
	 * lives under, RINGTONE_TYPE a RingtoneManager TYPE_ value that defaults to TYPE_RINGTONE.
	 */
	public static final String AUDIO_ITEM = "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Actions of the result broadcast, sent through LocalBroadcastManager with CATEGORY_DEFAULT,
	 * so only receivers registered with that manager hear them.
	 */
	public static final String RINGTONE_SET = "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.renbelix.narodnamuzika.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";
	/** The offline cache file that all screens share. */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";

	public SetRingtoneService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR until every step has succeeded; any throw leaves it so.
		String result = ERROR;
		try
		{
			// With no AUDIO_ITEM extra, item is null and openSource throws a NullPointerException,
			// which is caught below and reported as ERROR.
			Uri uri = saveToMediaStore(item, openSource(item, folder), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			Log.w(TAG, "Unable to set " + (item != null ? item.uri : null) + " as sound type " + type, e);
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// Assets are looked up as folder/uri; for example, folder "playlist" and uri "a.mp3"
			// give "playlist/a.mp3".
			return getAssets().open(folder + "/" + item.uri);
		}
		// With no cache map, an empty cached path or a cached file that no longer exists, the
		// remote address is opened instead.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
		if (cacheMap != null)
		{
			String path = cacheMap.getPath(item.uri);
			if (path.length() > 0 && new File(path).exists())
			{
				return new FileInputStream(path);
			}
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Writes the sound into the public folder of its type and returns its media store entry. From
	 * Android 10 on, the media store creates the file itself; before, the file is written first and
	 * then registered by its path.
	 */
	private Uri saveToMediaStore(AudioItem item, InputStream in, int type) throws IOException
	{
		try
		{
			// The file name is the uri's last segment, for example "song.mp3" for a uri ending in
			// /song.mp3.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the extension: "song.mp3" gives "mp3" and then
			// "audio/mpeg"; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// For TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM exactly one flag is true;
			// IS_MUSIC is always false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// RELATIVE_PATH is the public folder name, for example Ringtones for
				// TYPE_RINGTONE.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The bytes are written through the entry's output stream only after insert has
				// created the entry.
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			// Before Android 10 the entry is tied to the already written file by its absolute
			// path.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		finally
		{
			// The source is closed here whether copying succeeds or fails; onHandleIntent never
			// closes it.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// 8 KiB chunks are written as they are read, until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			out.close();
		}
	}

	private static String directoryFor(int type)
	{
		// Any type other than notification or alarm, TYPE_RINGTONE included, goes to the ringtones
		// folder.
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
