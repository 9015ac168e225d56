package com.renbelix.narodnamuzika;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Radio194741 radio;
	final AudioItem item;
	TrackDownloadListener(Radio194741 r, AudioItem ai) { radio = r; item = ai; }

	// DownloadListener
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.onTrackInfoDownloaded(item, trackInfo);
	}
	
	@Override
	public final void onStatus(String name, int statusCode) {
		// Only codes -3 and -1 record the name; all other codes are ignored.
		if((statusCode == -3 || statusCode == -1)) {
			radio.failedDownloadName = name;
		}
	}

}
