package com.renbelix.narodnamuzika;

/**
 * Callback called with the track information or an error message.
 */
final class TrackInfoResultListener implements TrackInfoReader.ResultListener {
	
	

	/** The currently playing radio */
	final Radio195587 radio;
	/** The track item to display */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param radio the current radio
	 * @param item the track item to display
	 */
	TrackInfoResultListener(Radio195587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo streamInfo) {
		// Results are handled by a static method on Radio195587, so this listener keeps only the
		// radio and item it was built with.
		Radio195587.onTrackInfoResult(radio, item, streamInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the returned text
		switch(errorCode) {
		case -3:
		case -1:
			// Other error codes are ignored and leave any earlier text in place.
			radio.lastBadHtml = html;
			return;
		}
	}
}
