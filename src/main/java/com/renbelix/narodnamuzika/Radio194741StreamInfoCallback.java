package com.renbelix.narodnamuzika;

final class Radio194741StreamInfoCallback implements Downloader.DownloadListener
{
	final Radio194741 radio;
	final AudioItem item;
	Radio194741StreamInfoCallback(Radio194741 r, AudioItem ai) { radio = r; item = ai; }

	// DownloadListener
	@Override
	public final void onResult(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String name, int statusCode) {
		// Only codes -3 and -1 record the name; all other codes are ignored.
		if((statusCode == -3 || statusCode == -1)) {
			radio.lastBadHtml = name;
		}
	}

}
