/*
 * Forwards download results for one AudioItem to its Radio195560: track info is shown for that
 * item, and some error responses are kept.
 */
package com.renbelix.narodnamuzika;

final class Radio195560$15 implements Downloader.DownloadListener {
	final Radio195560 radio;
	final AudioItem item;
	
	Radio195560$15(Radio195560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String html, int errCode) {

		// --- keep the response only for these error codes
		switch (errCode) {
		// Only these two codes overwrite lastBadHtml, replacing any earlier value; every other
		// code drops the html.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}


	}
}
