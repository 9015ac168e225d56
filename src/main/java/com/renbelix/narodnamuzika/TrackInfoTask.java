/*
 * Base for AsyncTasks that turn a parameter of type P into a StreamInfo: a subclass does the
 * reading in the background, and onPostExecute passes the result, which may be null, to the
 * listener given at construction.
 */
package com.renbelix.narodnamuzika;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks. The work runs off the main thread; the result reaches the listener
 * on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo>
{
	public interface Listener
	{
		void onTrackInfo(StreamInfo info);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		// A null listener is allowed; the result is then dropped.
		if (listener != null)
		{
			listener.onTrackInfo(info);
		}
	}

	/**
	 * Ends a retriever's use without letting the IOException that release declares escape to the
	 * caller; the trace is printed instead.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
