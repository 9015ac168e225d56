/*
 * Forwards the download outcome for one item to the radio: a successful download goes to
 * showTrackInfo together with that item.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

	final Radio194781 radio;
	final AudioItem item;

	TrackInfoDownloadListener(Radio194781 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(DownloadResult trackInfo) {
		radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// only these error codes remember the failed URL
		if (errorCode == -3 ||
				errorCode == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
