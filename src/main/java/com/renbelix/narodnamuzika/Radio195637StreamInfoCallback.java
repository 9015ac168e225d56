/*
 * Receives a StreamInfoTask's outcome for one Radio195637 item; on failure onError runs first, and
 * onResult still follows with StreamInfo.empty().
 */
package com.renbelix.narodnamuzika;

/**
 * Download listener bound to one AudioItem. On success, the downloaded info is shown for that
 * item.
 */
final class Radio195637StreamInfoCallback
	implements Downloader.DownloadListener
{
	@Override
	final public void onResult(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	final public void onError(String url, int errorCode) {
		// remember the URL only for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = url;
		}
	}
	
	Radio195637StreamInfoCallback(Radio195637 radio_arg, AudioItem audioItem_arg) {
		radio = radio_arg;
		item = audioItem_arg;
	}
	
	private final Radio195637 radio;
	private final AudioItem item;
}
