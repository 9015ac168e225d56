/*
 * Runs the given task on the main thread every half second, starting one period after start(). It
 * keeps going until stop() is called. The tick reposts itself after each run, so the handler's
 * queue holds the only state.
 */
package com.renbelix.narodnamuzika;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a steady period from start() until stop(); the screens
 * use it to blink the time label while playback is paused.
 */
public class BlinkTimer
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Reposting after the task means the next run waits a full period after this one
			// begins.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// Removing any pending tick first keeps a second start() from running two chains at twice
		// the rate.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
