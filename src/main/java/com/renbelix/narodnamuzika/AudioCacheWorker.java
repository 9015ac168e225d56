/*
 * Runs the cache services' jobs one at a time on a single worker thread, keeping a main-thread
 * count of unfinished requests. enqueue raises the count and queues the job. When the job ends,
 * its broadcast is sent and the decrement is posted back to the main thread, where stopIfIdle
 * stops the service at zero. Subclasses check destroyed at the start of a job so that queued work
 * after onDestroy only reports CANCELLED.
 */
package com.renbelix.narodnamuzika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the cache file services share: their requests run one after another on a worker thread,
 * each ends in a local broadcast, and the service stops (leaving the foreground) once none is left.
 */
abstract class AudioCacheWorker extends Service
{
	/** One request's work on the worker thread; it returns the broadcast's last word. */
	interface Job
	{
		String run();
	}

	/**
	 * A single thread keeps the jobs in arrival order, so two writes of one file never overlap.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Set when the service is destroyed: requests still waiting then end CANCELLED. */
	volatile boolean destroyed;
	/**
	 * Only touched on the main thread, in onStartCommand and in the posted decrement, so it needs
	 * no lock.
	 */
	private int pending;

	/**
	 * Runs the job, then broadcasts broadcastPrefix + its result with the extras of extras.
	 */
	void enqueue(final Job job, final String broadcastPrefix, final Intent extras)
	{
		pending++;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// job.run() runs on the worker thread. Its word completes the action, for example
				// "...AudioCacheSaver.broadcast." + "SAVED".
				final Intent broadcast = new Intent(broadcastPrefix + job.run());
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtras(extras);
				LocalBroadcastManager.getInstance(AudioCacheWorker.this).sendBroadcast(broadcast);
				// The decrement is posted to the main thread, after any request that arrived
				// meanwhile has already raised the count, so the service does not stop under a new
				// request.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						pending--;
						stopIfIdle();
					}
				});
			}
		});
	}

	void stopIfIdle()
	{
		if (pending == 0)
		{
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		// The flag is set before shutdown. Queued jobs still run and end CANCELLED, and each of
		// them still broadcasts.
		destroyed = true;
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Start-only: binding is not offered.
		return null;
	}
}
