/*
 * Deletes paths on a background thread and reports one success flag on the main thread.
 */
package com.renbelix.narodnamuzika;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleteFinished(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// With no paths the loop does nothing and the result is true.
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A failed delete still counts as success when the file no longer exists, for example
			// a path that was never there.
			if (!file.delete() && file.exists())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The callback may be null, and then the result is dropped.
		if (callback != null)
		{
			callback.onDeleteFinished(success);
		}
	}
}
