/*
 * Passes StreamInfoTask results to Radio194799.showTrackInfo with the stored item. Only error
 * codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	TrackInfoResultListener(Radio194799 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	final Radio194799 radio;
	final AudioItem item;
}
