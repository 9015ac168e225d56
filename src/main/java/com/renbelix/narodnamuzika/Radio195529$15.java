/*
 * Handles the download result for one AudioItem: on success it passes the item and StreamInfo to
 * Radio195529.access$3100; on failure it keeps the returned HTML on the radio only for error codes
 * -3 and -1, and ignores other codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195529$15 implements Downloader.DownloadListener {
	final Radio195529 radio;
	final AudioItem item;

	Radio195529$15(Radio195529 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo tinfo) {
		Radio195529.access$3100(radio, item, tinfo);
	}

	@Override
	public final void onDownloadFailed(final String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
