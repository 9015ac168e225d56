package com.renbelix.narodnamuzika;

// Passes the item along so that the retrieved track info can be stored with it
final class Radio194875$15 implements Downloader.DownloadListener {
	final Radio194875 radio;
	final AudioItem item;

	Radio194875$15(Radio194875 howdyPartner, AudioItem musicItem) {
		radio = howdyPartner;
		item = musicItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo musicData) {
		Radio194875.access$3100(radio, item, musicData);
	}

	@Override
	public final void onError(String badHtml, int err) {
		// Only error codes -3 and -1 keep the returned page in radio.lastBadHtml. Any other code
		// is dropped.
		switch (err) {
			case -3:
			case -1:
				radio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
