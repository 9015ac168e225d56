package com.renbelix.narodnamuzika;

/** Receives the result of a track info lookup for an item
 */
final class Radio195592$15 implements TrackInfoFetcher.ResultListener {
	
	final Radio195592 radio;
	final AudioItem item;

Radio195592$15(Radio195592 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override public final void onTrackInfo(StreamInfo trackDetails) {
	radio.showTrackInfo(item, trackDetails);
}
@Override public final void onError(String message, int code) {
	// Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
	if (code == -3 || code == -1)
	{
		radio.lastBadHtml = message;
	}
}

}
