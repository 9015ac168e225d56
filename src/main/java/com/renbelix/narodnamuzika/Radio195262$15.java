/*
 * Listens for one audio item's download: passes downloaded stream info to radio.showTrackInfo for
 * that item, and keeps the reported page text in radio.lastBadHtml only for status -3 or -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195262$15 implements Downloader.DownloadListener {
	private final Radio195262 radio;
	private final AudioItem audioItem;

	Radio195262$15(Radio195262 radio, AudioItem audioItem
	) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfoDownloaded(StreamInfo info) {
		radio.showTrackInfo(audioItem, info);
	}
	
	@Override
	public final void onDownloadStatus(String html, int arg1) {
		// keep the page only for result codes -3 and -1
		if (arg1 == -3 || arg1 == -1) {
			radio.lastBadHtml = html;
		}
	}
}
