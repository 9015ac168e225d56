/*
 * Download listener for one AudioItem that passes a successful result to the radio's
 * getTrackShoutcastInfo along with the item, and on error stores the returned page in
 * radio.lastHtml for codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195259$15 implements Downloader.DownloadListener {
	final Radio195259 radio;
	final AudioItem item;

	Radio195259$15(Radio195259 r, AudioItem it) { radio = r; item = it; }

	@Override
	public final void onDownloaded(StreamInfo info) { radio.getTrackShoutcastInfo(item, info); }

	@Override
	public final void onError(String html, int errorCode) {
		// only these two error codes keep the returned page
		if ((errorCode != -3) && (errorCode != -1)) return;
		radio.lastHtml = html;
	}

}
