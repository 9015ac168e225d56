package com.renbelix.narodnamuzika;

/**
 * Listener for the track info download of an audio item.
 */
final class Radio195261$15 implements Downloader.DownloadListener {
	
	/* (non-Javadoc)
	 * @see com.renbelix.narodnamuzika.Downloader.DownloadListener#onDownloaded(com.renbelix.narodnamuzika.StreamInfo)
	 */
	@Override
	public final void onDownloaded(StreamInfo trackInfo) {
		// The item passed in at construction is forwarded with the downloaded info.
		Radio195261.access$3100(this.radio, item, trackInfo);
	}

	/* (non-Javadoc)
	 * @see com.renbelix.narodnamuzika.Downloader.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, final int errorCode) {
		// the page is kept only for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			// This overwrites any page kept from an earlier error.
			radio.lastBadHtml = html;
		}
	}

	Radio195261 radio;
	AudioItem item;
	
	Radio195261$15(Radio195261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}	
}
