/*
 * Download listener for one track: hands downloaded stream info to the radio screen and keeps the
 * HTML of responses with status -3 or -1 in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Radio194797 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio194797 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(StreamInfo trackInfo) {
	radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onDownloadStatus(String downloadedHtml, int statusCode) {
	switch(statusCode) {
	case -3:
	case -1:
	    radio.lastBadHtml = downloadedHtml;
	    break;
	// Any other status code leaves lastBadHtml unchanged.
	default:
	    break;
	}
    }
}
