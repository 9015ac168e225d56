/*
 * Download callback for one AudioItem: a stream-info result goes to the radio's showTrackInfo, and
 * an error with code -1 or -3 stores its text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class StreamInfoListener implements
		Downloader.DownloadListener {
	
	final Radio194793 radio;
	final AudioItem item;

	StreamInfoListener(Radio194793 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String err, final int code) {
		// only these error codes carry the received page
		if(!(code == -3 || code == -1))
		{
			return;
		}

		radio.lastBadHtml = err;
	}
}
