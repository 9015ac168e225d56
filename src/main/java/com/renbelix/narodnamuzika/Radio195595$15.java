/*
 * Download listener tied to one AudioItem. On success it passes the item and the StreamInfo to
 * access$3100 of Radio195595, and on error it keeps the bad HTML only for error codes -1 and -3.
 */
package com.renbelix.narodnamuzika;

final class Radio195595$15 implements TrackInfoDownloader.DownloadListener {
	final AudioItem item;
	final Radio195595 radio;

	Radio195595$15(final Radio195595 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final StreamInfo streamInfo) {
		Radio195595.access$3100(this.radio, this.item, streamInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		// Every other error code returns without changing anything.
		switch (errorCode) {
			default: {
				return;
			}
			case -3:
			case -1: {
				this.radio.lastBadHtml = lastBadHtml;
			}
		}
	}
}
