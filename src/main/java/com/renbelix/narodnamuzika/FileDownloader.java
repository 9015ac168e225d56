/*
 * Started service that takes download requests as Intents and runs them one at a time on a single
 * worker thread. Each request becomes a Job in a list that only the main thread changes; the
 * worker reads the Job's volatile cancelled flag between chunks. Progress and outcome go out as
 * local broadcasts named "...broadcast.<STATE>". The service stops itself once the list is empty
 * after a request finishes or after a CANCEL.
 */
package com.renbelix.narodnamuzika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. The body goes to a
 * ".part" file that is renamed to TO_PATH once complete, so TO_PATH only ever holds whole files.
 * Without OVERWRITE an existing TO_PATH counts as downloaded. An answer whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES, or that is not 200, ends in ERROR. The CANCEL action stops the
 * downloads of FROM_URI requested before its TIMESTAMP. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends Service
{
	/**
	 * Limits PROGRESS broadcasts to at most one per 500 ms of elapsed time.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * A single thread means downloads run strictly in arrival order, never at the same time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Requests not finished yet; changed on the main thread only.
	 */
	private final List<Job> jobs = new ArrayList<>();

	/**
	 * Job: the cancelled flag is set on the main thread and read on the worker, which is why it is
	 * volatile.
	 */
	private static class Job
	{
		final Intent request;
		final String from;
		final long timestamp;
		volatile boolean cancelled;

		Job(Intent request)
		{
			this.request = request;
			from = request.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
			// A request without TIMESTAMP gets 0, so any CANCEL for its address reaches it.
			timestamp = request.getLongExtra("com.renbelix.narodnamuzika.extra.TIMESTAMP", 0);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("com.renbelix.narodnamuzika.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String from = intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
			// A CANCEL without TIMESTAMP defaults to Long.MAX_VALUE and so cancels every job for
			// that address.
			long timestamp = intent.getLongExtra("com.renbelix.narodnamuzika.extra.TIMESTAMP", Long.MAX_VALUE);
			for (Job job : jobs)
			{
				// For example, jobs stamped 100 and 200 and a CANCEL stamped 150: only the first
				// is marked.
				if (job.from != null && job.from.equals(from) && job.timestamp <= timestamp)
				{
					job.cancelled = true;
				}
			}
			// Marked jobs stay in the list until the worker reports them, so the service only
			// stops here when nothing was queued.
			if (jobs.isEmpty())
			{
				stopSelf();
			}
			return START_NOT_STICKY;
		}

		final Job job = new Job(intent);
		// The job is listed before it is queued, so a CANCEL that arrives while it waits still
		// finds it.
		jobs.add(job);
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(job);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The removal is posted back to the main thread because the list is only
						// changed there.
						jobs.remove(job);
						if (jobs.isEmpty())
						{
							stopSelf();
						}
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private void download(Job job)
	{
		Intent request = job.request;
		// A job cancelled while it waited reports CANCELLED without opening a connection.
		if (job.cancelled)
		{
			send(result("CANCELLED", request));
			return;
		}
		File target = new File(request.getStringExtra("com.renbelix.narodnamuzika.extra.TO_PATH"));
		// Without OVERWRITE an existing target is reported as DOWNLOADED and never fetched again.
		if (!request.getBooleanExtra("com.renbelix.narodnamuzika.extra.OVERWRITE", false) && target.exists())
		{
			send(result("DOWNLOADED", request));
			return;
		}
		send(result("DOWNLOADING", request));
		// The body goes to "<target>.part" first.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(job.from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra("com.renbelix.narodnamuzika.extra.ACCEPT_HEADER");
			if (accept != null && accept.length() > 0)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				sendError(request, getString(R.string.download_error_http, code));
				return;
			}
			String type = connection.getContentType();
			if (type != null)
			{
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				ArrayList<String> unacceptable = request.getStringArrayListExtra("com.renbelix.narodnamuzika.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(type))
				{
					sendError(request, getString(R.string.download_error_type, type));
					return;
				}
			}
			// An unknown length (-1) becomes 0 in TOTAL_BYTES.
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Cancellation is checked once per chunk, and the chunk just read is
					// discarded.
					if (job.cancelled)
					{
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					long now = SystemClock.elapsedRealtime();
					// elapsedRealtime counts from boot, so with lastProgress at 0 the first chunk
					// almost always sends a PROGRESS.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS)
					{
						lastProgress = now;
						Intent progress = result("PROGRESS", request);
						progress.putExtra("com.renbelix.narodnamuzika.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.renbelix.narodnamuzika.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if (job.cancelled)
			{
				// On cancel the partial file is removed and any existing target is left as it was.
				part.delete();
				send(result("CANCELLED", request));
				return;
			}
			if (!part.renameTo(target))
			{
				// The throw reuses the IOException path below, which deletes the part file and
				// broadcasts ERROR.
				throw new IOException("unable to rename " + part + " to " + target);
			}
			send(result("DOWNLOADED", request));
		}
		catch (IOException e)
		{
			part.delete();
			sendError(request, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static Intent result(String what, Intent request)
	{
		Intent broadcast = new Intent("com.renbelix.narodnamuzika.FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers can match the broadcast to their
		// request.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void sendError(Intent request, String message)
	{
		Intent broadcast = result("ERROR", request);
		broadcast.putExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE", message);
		send(broadcast);
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// Running and queued jobs are marked cancelled; shutdown lets the queued ones still run,
		// and they report CANCELLED.
		for (Job job : jobs)
		{
			job.cancelled = true;
		}
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only started.
		return null;
	}
}
