/*
 * Forwards a stream-info result for one AudioItem to Radio195629; on error codes -3 or -1 it keeps
 * the returned HTML in radio.lastBadHtml, and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195629$15 implements StreamInfoTask.ResultListener {

	final Radio195629 radio;

	final AudioItem item;

	Radio195629$15(Radio195629 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		radio.onTrackInfoFound(item, info);
	}

	@Override
	public final void onError(String html, int result) {
		if (result == -3
			|| result == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
