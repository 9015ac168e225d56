/*
 * Forwards stream track info for one AudioItem to the radio and remembers the URL of a download
 * that failed with code -3 or -1.
 */
package com.renbelix.narodnamuzika;

/** Anonymous inner class */
final class Radio194855$15 implements Downloader.DownloadListener {

	final Radio194855 radio;

	final AudioItem item;


	Radio194855$15(final Radio194855 radio2, final AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;
		}
	}

}
