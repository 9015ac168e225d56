/*
 * doInBackground opens the address with MediaMetadataRetriever and keeps the tags in a field;
 * onPostExecute first runs the parent's handling with an empty StreamInfo, then hands those tags
 * to the callback. Each constructor sets up one receiver and leaves the other null.
 */
package com.renbelix.narodnamuzika;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote address. The callback gets the tags (null when the
 * file could not be read); a listener gets StreamInfo.empty(), since a file has no stream status.
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
	private final TrackInfoCallback callback;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when the retriever
	 * throws.
	 */
	private TrackInfo tags;

	RemoteInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
		callback = null;
	}

	RemoteInfoTask(TrackInfoCallback callback)
	{
		super(null);
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... addresses)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(addresses[0], new HashMap<String, String>());
			tags = new TrackInfo(retriever);
		}
		catch (RuntimeException ex)
		{
			// Only the stack trace is printed; the task still returns, with tags null.
			ex.printStackTrace();
		}
		finally
		{
			release(retriever);
		}
		return StreamInfo.empty();
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		super.onPostExecute(info);
		if (callback != null)
		{
			callback.onTrackInfo(tags);
		}
	}
}
