/*
 * Download listener tied to one Radio195556 and one AudioItem. On success it shows the downloaded
 * track's info; on error it keeps the returned HTML on the radio only for codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195556$15 implements Downloader.DownloadListener {
	final Radio195556 radio;
	final AudioItem item;

	Radio195556$15(Radio195556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo trackInfo) {
		radio.showDownloadedTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other code returns early and leaves lastBadHtml as it was.
		if (code != -3
			&& code != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
