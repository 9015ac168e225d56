package com.renbelix.narodnamuzika;

// Implements DownloadListener for this Activity

final class Radio194811$15 implements Downloader.DownloadListener {
	final Radio194811 radio;
	final AudioItem item;

	Radio194811$15(Radio194811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadResult(String html, int result) {
		switch (result) {
		// Only results -3 and -1 store the page. All other values, listed or not, leave
		// lastBadHtml unchanged.
		case -3:
		case -1:
			// Keep the page that could not be parsed
			radio.lastBadHtml = html;
			break;
		case 0:
		case 1:
		case 2:
			break;
		}
	}
}
