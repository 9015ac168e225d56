/*
 * A download listener tied to one radio screen and audio item. A result is handed on with the
 * item, and an error only records HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio195631$15 implements Downloader.DownloadListener {
	final Radio195631 radio;
	final AudioItem item;
	Radio195631$15(Radio195631 ra, AudioItem item) {
		radio = ra;
		this.item = item;
	}
	@Override public final void onResult(StreamInfo streamInfo) {
		Radio195631.access$3100(radio, item, streamInfo);
	}
	@Override public final void onError(final String html, int statusCode) {
		// Only status codes -3 and -1 keep the page HTML in lastBadHtml. Other codes are dropped.
		switch(statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
