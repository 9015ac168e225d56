/*
 * Passes a stream-info result for one audio item on to the radio object. For status codes -3 and
 * -1 it keeps the returned HTML in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195627$15 implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio195627 radio;
	Radio195627$15(Radio195627 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamInfo trackInfo) {
		radio.onStreamInfoTaskComplete2(item, trackInfo);
	}

	@Override
	public final void onStatus(String html, int statusCode) { 
		// Only these two codes keep the returned text.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
