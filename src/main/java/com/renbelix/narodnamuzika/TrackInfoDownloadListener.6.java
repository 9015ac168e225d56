/*
 * Download listener that hands a downloaded StreamInfo, together with its AudioItem, on to
 * Radio194839, and keeps the returned html for some errors.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Radio194839 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio194839 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final StreamInfo trackInfo) {
		Radio194839.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 store html in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
