/*
 * Downloader callback that passes a received StreamInfo for the item to Radio195610.showTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio195610$15 implements Downloader.ResultListener {
	final Radio195610 radio;
	final AudioItem item;
	
	Radio195610$15(Radio195610 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void onResult(StreamInfo trackinfo_) {
		Radio195610.showTrackInfo(radio, item, trackinfo_);
	}
	
	@Override
	public final void onError(String errmsg_, int errcode_) {
		// Only these two codes store the message; other errors are ignored.
		if (errcode_ == -3
				|| errcode_ == -1) {
			radio.lastBadHtml = errmsg_;
		}
	}
}
