/*
 * doInBackground turns a stream address into its 7.html address, fetches that page with a browser
 * User-Agent, and parses it into a StreamInfo. Each failure goes through fail, which records html
 * and code and returns StreamInfo.empty(). onPostExecute then calls the download listener's
 * onError if a code was recorded, always calls its onResult, and only then runs the parent's
 * handling.
 */
package com.renbelix.narodnamuzika;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server. The result is the status, or
 * StreamInfo.empty() after an error; a download listener hears of the error first.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	/** The status page could not be read (no server, no connection). html: the address asked. */
	static final int NO_PAGE = -1;
	/** The server answered with an HTTP error, which may pass (busy, full). html: its answer. */
	static final int SERVER_ERROR = -2;
	/** The answer is not a status page. html: the address asked. */
	static final int NOT_A_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 15000;
	/** A status page is one short line; anything longer, such as the stream itself, is not one. */
	private static final int MAX_PAGE_BYTES = 4096;

	private final Downloader.DownloadListener downloadListener;
	/**
	 * Set by fail in the background step and read in onPostExecute; errorCode 0 means no failure,
	 * since all codes are negative.
	 */
	private String errorHtml;
	private int errorCode;

	StreamInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
		downloadListener = null;
	}

	StreamInfoTask(Downloader.DownloadListener downloadListener)
	{
		super(null);
		this.downloadListener = downloadListener;
	}

	/**
	 * The status page "7.html" beside the stream: http://host:port/ and http://host:port/;stream.mp3
	 * give http://host:port/7.html, http://host:port/195637/ gives http://host:port/195637/7.html.
	 */
	static String statusPageAddress(String streamAddress) throws MalformedURLException
	{
		// A malformed address throws MalformedURLException, an IOException, which doInBackground
		// reports as NO_PAGE.
		return new URL(new URL(streamAddress), "7.html").toString();
	}

	@Override
	protected StreamInfo doInBackground(String... addresses)
	{
		String address = addresses[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(statusPageAddress(address)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A SHOUTcast v1 server sends 7.html only to browsers; anything else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() >= 400)
			{
				// No error stream, or one longer than MAX_PAGE_BYTES, leaves answer null and the
				// html "".
				String answer = connection.getErrorStream() != null ? read(connection.getErrorStream()) : null;
				return fail(answer != null ? answer : "", SERVER_ERROR);
			}
			String page = read(connection.getInputStream());
			// A page over MAX_PAGE_BYTES, or one that parse rejects, ends as NOT_A_STATUS_PAGE
			// with the address.
			StreamInfo info = page != null ? parse(page) : null;
			return info != null ? info : fail(address, NOT_A_STATUS_PAGE);
		}
		catch (IOException ex)
		{
			// Connection failures, timeouts and malformed addresses all land here.
			return fail(address, NO_PAGE);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if (downloadListener != null)
		{
			if (errorCode != 0)
			{
				// When a code was recorded, onError comes first, and onResult follows either way
				// with the same info.
				downloadListener.onError(errorHtml, errorCode);
			}
			downloadListener.onResult(info);
		}
		super.onPostExecute(info);
	}

	private StreamInfo fail(String html, int code)
	{
		errorHtml = html;
		errorCode = code;
		return StreamInfo.empty();
	}

	/** null when the answer is longer than a status page */
	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				page.write(buffer, 0, n);
				// Checked after each chunk of up to 1024 bytes, so at most 5120 bytes are held
				// before giving up.
				if (page.size() > MAX_PAGE_BYTES)
				{
					return null;
				}
			}
			return page.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
	 * BITRATE,SONGTITLE (the title last, it may hold commas), inside <html><body>. Null for any
	 * other page.
	 */
	private static StreamInfo parse(String page)
	{
		// Html.fromHtml drops the tags, and the limit of 7 keeps commas in the title:
		// "12,1,40,100,30,128,A, B" gives status 1, current 12, peak 40, max 100, unique 30,
		// bitrate 128 and title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			return new StreamInfo(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
		}
		catch (NumberFormatException ex)
		{
			// Any count that is not an integer makes the page not a status page.
			return null;
		}
	}

	private static int number(String field)
	{
		// Spaces around a count are trimmed first, so " 12 " reads as 12.
		return Integer.parseInt(field.trim());
	}
}
