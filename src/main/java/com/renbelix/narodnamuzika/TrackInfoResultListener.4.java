/*
 * Listener that passes the received stream info and its AudioItem to Radio195565.access$3100, and
 * keeps the HTML of results with status -3 or -1.
 */
package com.renbelix.narodnamuzika;

/**
 * Stream info was obtained.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio195565 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio195565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio195565.access$3100(radio, item, info);
	}
	
	@Override
	public final void onStatus(String html, int status) {
		// Case -3 falls through to -1, so both store the HTML; any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}
}
