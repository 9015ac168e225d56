/*
 * Holder class for the DownloadListener callback type, which delivers a parsed StreamInfo or an
 * error code with its text.
 */
package com.renbelix.narodnamuzika;

/**
 * Holds the listener of a StreamInfoTask's download of a station's status page.
 */
public final class Downloader
{
	public interface DownloadListener
	{
		/** the status read, or StreamInfo.empty() after an error */
		void onResult(StreamInfo info);

		/**
		 * Comes before onResult when the status could not be had. code: StreamInfoTask.NO_PAGE,
		 * SERVER_ERROR or NOT_A_STATUS_PAGE; html: the address asked, for SERVER_ERROR the server's
		 * answer.
		 */
		void onError(String html, int code);
	}

	/**
	 * A private constructor, so the class is never instantiated.
	 */
	private Downloader()
	{
	}
}
