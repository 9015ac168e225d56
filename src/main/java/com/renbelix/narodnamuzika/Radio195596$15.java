package com.renbelix.narodnamuzika;

/**
 * Listener for the result of a track info download.
 */
final class Radio195596$15 implements TrackInfoDownloader.DownloadListener {

    final Radio195596 radio;
    final AudioItem item;

    Radio195596$15(Radio195596 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

	@Override
	public void onError(String response, int errorCode)
	{
		// Only these two error codes keep the response in lastBadHtml. Every other error is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			// keep a copy of the response that could not be used
			radio.lastBadHtml = response;
		}
	}

	@Override
	public void onDownloaded(StreamInfo streamTitle) {
		// Passes the downloaded title and this item to the outer class.
		Radio195596.access$3100(radio, item, streamTitle);
	}
}
