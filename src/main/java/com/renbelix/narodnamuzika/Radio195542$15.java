/*
 * Receives the result of a TrackInfoDownloader request for one AudioItem on behalf of Radio195542,
 * passing loaded stream info back to it and keeping error HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio195542$15 implements TrackInfoDownloader.DownloadListener {

	final Radio195542 radio;

	final AudioItem item;

	Radio195542$15(Radio195542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(StreamInfo info) {
		Radio195542.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
			return;
		}
	}
}
