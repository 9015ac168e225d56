package com.renbelix.narodnamuzika;

final class Radio195622StreamResultListener implements Downloader.DownloadListener {
	final Radio195622 radio;
	final AudioItem item;


	Radio195622StreamResultListener(Radio195622 that, AudioItem item) {
		this.radio = that;
		this.item = item;
	}
	

	@Override
	public final void onResult(StreamInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	
	@Override
	public final void onError(String source, int status) {
		// Only status codes -3 and -1 keep the source in lastBadHtml. Any other error code is
		// ignored.
		if (status == -3 || status == -1) {
			this.radio.lastBadHtml = source;
		}
	}

}
