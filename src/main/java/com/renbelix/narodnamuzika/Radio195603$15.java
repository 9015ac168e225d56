package com.renbelix.narodnamuzika;

/**
 * Receives the stream info for an audio item and keeps the text of
 * certain errors.
 */
final class Radio195603$15 implements StreamInfoTask.ResultListener {
	final Radio195603 radio;
	final AudioItem item;
	Radio195603$15(Radio195603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo info) {
		radio.onAudioItemNeedsGettingReady(item, info);
	}
	@Override
	public final void onError(String text, int errorCode) {
		// Only error codes -3 and -1 keep their text; all other errors are ignored.
		if (errorCode != -3 && errorCode != -1)
			return;
		radio.lastBadHtml = text;
	}
}
