package com.renbelix.narodnamuzika;

/** Receives the result of the track info lookup for an audio item. */
final class Radio195544$15 implements Downloader.DownloadListener {
	final Radio195544 radio;
	final AudioItem item;
	
	Radio195544$15(Radio195544 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(StreamInfo streamInfo) {
		// Parsing is handed back to the activity together with the item the lookup was made for.
		radio.getTrackInfoFromIcyMetadata(item, streamInfo);
	}

	@Override
	public final void onError(String htmlContent, int error) {
		// Only error codes -3 and -1 keep the HTML. Other codes are ignored.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = htmlContent;
		}
	}
}
