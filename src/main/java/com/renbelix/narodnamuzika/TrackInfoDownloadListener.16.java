/*
 * On success, hands the stream info and the item to radio.showTrackInfo. Error codes -3 and -1
 * store the error text in radio.lastBadHtml; any other code is ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener {
	final AudioItem item;
	final Radio195576 radio;
	TrackInfoDownloadListener(Radio195576 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String error, int message) {
		switch (message) {
			case -3:
			case -1:
				radio.lastBadHtml = error;
		}
	}
}
