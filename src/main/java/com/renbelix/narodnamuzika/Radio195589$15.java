/*
 * Listens for one audio item's track info download: success hands the item and its info to the
 * radio's showTrackInfo, while failure codes -1 and -3 keep the returned text in lastBadHtml and
 * other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195589$15 implements TrackInfoDownloader.DownloadListener {
	private final Radio195589 radio;
	private final AudioItem item;
	Radio195589$15(Radio195589 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoDownloaded(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onDownloadFailed(String bufferString, int responseCode) {
		switch (responseCode) {
		case -1:
		case -3:
			radio.lastBadHtml = bufferString;
			break;
		}
	}
}
