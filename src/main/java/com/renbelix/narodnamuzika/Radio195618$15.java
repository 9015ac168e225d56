/*
 * Listens for the track-info lookup of one audio item: a result goes to the radio screen's
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is stored in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195618$15 implements TrackInfoLookup.ResultListener {
	final Radio195618 this$0;
	
	Radio195618$15(Radio195618 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.item = audioItem;
	}
	
	final AudioItem item;
	
	@Override
	public final void onResult(StreamInfo trackInfo) {
		this.this$0.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBadHtml = html;
	}
}
