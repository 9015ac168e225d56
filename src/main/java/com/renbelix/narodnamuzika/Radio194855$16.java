/*
 * Fills the radio's track-info fields for one item from a TrackInfo result, then swaps dialog 3
 * for dialog 2.
 */
package com.renbelix.narodnamuzika;

/** Anonymous inner class */
final class Radio194855$16 implements com.renbelix.narodnamuzika.TrackInfo.TrackInfoCallback {

	final Radio194855 radio;

	final AudioItem item;


	Radio194855$16(Radio194855 radio2, AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);

		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year, while title and
		// description come from the item.
		if (null != info) {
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
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
