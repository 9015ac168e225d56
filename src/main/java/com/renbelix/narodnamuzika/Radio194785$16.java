/*
 * Fills the radio's track-info fields from a loaded TrackInfo and the item, then opens dialog 2.
 * It first removes dialog 3 and clears old info; a null info leaves artist, album and year empty,
 * and the shoutcast field is always emptied.
 */
package com.renbelix.narodnamuzika;

final class Radio194785$16 implements TrackInfoCallback {
	final Radio194785 radio;
	final AudioItem item;

	Radio194785$16(Radio194785 raadio, AudioItem audioItem) {
		radio = raadio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
}
