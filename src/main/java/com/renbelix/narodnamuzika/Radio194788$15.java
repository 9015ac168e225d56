/*
 * Result listener for a StreamInfoTask on one AudioItem: success hands the item and its stream
 * info to beginPlayback, and error code -3 or -1 keeps the response text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194788$15 implements StreamInfoTask.ResultListener {
	final Radio194788 radio;final /* synthetic */ AudioItem val$item;
	
	Radio194788$15(final Radio194788 _radio, final AudioItem audioItem) {
		this.radio = _radio;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(StreamInfo trackInfo) {
		radio.beginPlayback(val$item, trackInfo);
	}

	@Override
	public final void onError(final String response, final int error) {
		// Any other error code leaves lastBadHtml unchanged and starts nothing.
		if ((error == -3) || (error == -1)) {
			radio.lastBadHtml = response;
		}
	}
}
