/*
 * Handles the stream-info lookup for one audio item: a result goes, with the radio and item, to
 * Radio194743.showTrackInfo, and an error may store the returned page on the radio.
 */
package com.renbelix.narodnamuzika;

final class Radio194743$15 implements StreamInfoTask.ResultListener {
	final Radio194743 radio;
	final AudioItem item;

	Radio194743$15(Radio194743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo ti) {
		Radio194743.showTrackInfo(radio, item, ti);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Keep the returned page only for error types -3 and -1
		switch (errorType) {
		case -3:
		case -1:
			// Other error types leave lastBadHtml as it was.
			radio.lastBadHtml = html;
			break;
		}
	}
}
