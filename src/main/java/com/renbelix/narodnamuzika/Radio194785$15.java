/*
 * Download listener for one audio item: on success it shows that item's page info; for error codes
 * -3 and -1 it stores the html in lastBadHtml and ignores every other code.
 */
package com.renbelix.narodnamuzika;

final class Radio194785$15 implements Downloader.DownloadListener {
	final Radio194785 radio;
	final AudioItem item;

	Radio194785$15(Radio194785 raadio, AudioItem audioItem) {
		radio = raadio;
		item = audioItem;
	}

	@Override
	public final void onComplete(StreamInfo pageInfo) {
		radio.showTrackInfo(item, pageInfo);
	}

	@Override
	public final void onError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
