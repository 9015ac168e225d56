/*
 * Download listener for a Radio194864 activity: a result goes with its AudioItem to the activity's
 * track-info callback, error reasons -3 and -1 store the HTML in lastBadHtml, and other reasons
 * are ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener
		implements Downloader.DownloadListener {
	
	final Radio194864 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio194864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		radio.onMp3LicensePopoverTrackInfoCallback
					(item, info);
	}
	
	// Remember the HTML for these error codes.
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
		}
	}


}
