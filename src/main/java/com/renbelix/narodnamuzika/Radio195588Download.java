/*
 * Passes the outcome of a track info download for one AudioItem on to Radio195588: a result is
 * shown for that item, and for some error statuses the response text is kept on radio.
 */
package com.renbelix.narodnamuzika;

final class Radio195588Download implements TrackInfoDownloader.DownloadListener {
	private final Radio195588 radio;
	private final AudioItem item;

	Radio195588Download(Radio195588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(DownloadedTrackInfo trackInfo) {
	    // Uses the item given at construction, so the result is shown for the track that requested
	    // it.
	    radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// only these error codes keep the received response
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}

}
