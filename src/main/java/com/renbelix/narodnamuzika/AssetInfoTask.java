/*
 * Reads the metadata tags of one bundled audio file on a background call and hands the result back
 * in onPostExecute. A task is built either for a TrackInfoTask listener or for a
 * TrackInfoCallback, never both: the callback form passes a null listener to the base class.
 * doInBackground stores the tags in a field, and onPostExecute passes that field to the callback
 * after the base class has handled the StreamInfo.
 */
package com.renbelix.narodnamuzika;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file and closes the descriptor. The callback gets the tags
 * (null when the file could not be read); a listener gets StreamInfo.empty(), since a file has no
 * stream status.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final TrackInfoCallback callback;
	private TrackInfo tags;

	/**
	 * Listener form: there is no callback, so the tags are read but only the empty StreamInfo is
	 * reported.
	 */
	AssetInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
		callback = null;
	}

	AssetInfoTask(TrackInfoCallback callback)
	{
		super(null);
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length limit the read to this asset's bytes within the shared
			// descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			tags = new TrackInfo(retriever);
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The retriever and the descriptor are released whether or not the read worked, so the
			// caller must not reuse the descriptor.
			release(retriever);
			try
			{
				file.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return StreamInfo.empty();
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// tags is written in doInBackground and read here, after it has finished.
		super.onPostExecute(info);
		if (callback != null)
		{
			callback.onTrackInfo(tags);
		}
	}
}
