/*
 * Receives a StreamInfoTask's outcome for one item on Radio195622; onError runs first on failure,
 * and onResult still follows with StreamInfo.empty().
 */
package com.renbelix.narodnamuzika;

final class Radio195622StreamResultListener implements Downloader.DownloadListener {
	final Radio195622 radio;
	final AudioItem item;


	Radio195622StreamResultListener(Radio195622 that, AudioItem item) {
		this.radio = that;
		this.item = item;
	}
	

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	
	@Override
	public final void onError(String source, int status) {
		// Only status codes -3 and -1 keep the source in lastBadHtml. Any other error code is
		// ignored.
		if (status == StreamInfoTask.NOT_A_STATUS_PAGE || status == StreamInfoTask.NO_PAGE) {
			// For these codes source is the address asked, not a server answer.
			this.radio.lastBadHtml = source;
		}
	}

}
