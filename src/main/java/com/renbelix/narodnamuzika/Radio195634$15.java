/*
 * Passes download results for one audio item to its owner: stream info goes to showTrackInfo along
 * with the item, and some error responses are kept in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195634$15 implements Downloader.DownloadListener {

	final AudioItem item;
	
	Radio195634$15(Radio195634 nesting, AudioItem i) {
		owner = nesting;
		item = i;
	}

	public final void onDownloaded(StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
		return;
	}

	public final void onDownloadError(String html, int errorCode) {
		// keep the response only for these two error codes
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
		return;
	}

	final Radio195634 owner;
}
