/*
 * Receives a stream info download for one Radio194741 item: a result goes to showTrackInfo with
 * that item, and some errors keep their page text.
 */
package com.renbelix.narodnamuzika;

final class Radio194741StreamInfoCallback implements Downloader.DownloadListener
{
	final Radio194741 radio;
	final AudioItem item;
	Radio194741StreamInfoCallback(Radio194741 radio, AudioItem item) { this.radio = radio; this.item = item; }

	// DownloadListener
	@Override
	public final void onResult(StreamInfo streamInfo) {
		// Uses the item captured at construction, not whatever is current when the download ends.
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the html; all other codes are ignored.
		if((code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE)) {
			radio.lastBadHtml = html;
		}
	}

}
