/*
 * Passes loaded stream info with its item to showTrackInfo; on error code -3 or -1 it stores the
 * requested string in lastBadHtml and ignores other codes.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoCallback implements TrackInfoLoader.ResultListener {
	final Radio195583 radio;
	final AudioItem   item;
	TrackInfoCallback(final Radio195583 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(final StreamInfo ti) {
		radio.showTrackInfo(item, ti);
	}

	@Override
	public final void onItemError(final String requested, int errorCode) {
		if (errorCode==-3 || errorCode==-1) {
			radio.lastBadHtml = requested;
		}
	}
}
