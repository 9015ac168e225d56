/*
 * Passes a download result for one AudioItem on to Radio194880: success goes to access$3100
 * together with the item, and errors may only record the HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194880$15 implements Downloader.DownloadListener {
	
	final Radio194880 radio;
	final AudioItem item;

	Radio194880$15(Radio194880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; every other error is ignored.
		if (code != -3 && code != -1)
			return;
		radio.lastBadHtml = html;
	}

	@Override
	public final void onSuccess(StreamInfo trackInfo) {
		Radio194880.access$3100(radio, item, trackInfo);
	}
}
