/*
 * Forwards a finished download for one AudioItem to the radio's onTrackInfoDownloaded; on error
 * code -3 or -1 it keeps the error string in lastBadHtml, and other codes are dropped.
 */
package com.renbelix.narodnamuzika;

final class Radio195572$15 implements Downloader.DownloadListener {
	private final AudioItem item;
	private final Radio195572 radio;

    Radio195572$15(Radio195572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo data) {
		this.radio.onTrackInfoDownloaded(this.item, data);
	}

	@Override
	public final void onError(String str, int errorcode) {
		if (errorcode == -3 || errorcode == -1) {
			this.radio.lastBadHtml = str;
		}
	}
}
