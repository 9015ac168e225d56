/*
 * Download callback bound to one Radio194794 and AudioItem: a result is handed, together with the
 * item, to radio through access$3100. Error codes -1 and -3 keep the returned HTML in
 * radio.lastBadHtml, while -2 and any other code are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194794$15 implements Downloader.DownloadListener {
	final Radio194794 radio;
	final AudioItem item;

	Radio194794$15(Radio194794 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo audioItem) {
		Radio194794.access$3100(radio, item, audioItem);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
		case -2:
			break;
		}
	}
}
