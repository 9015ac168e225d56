/*
 * Callback for the finished track info lookup: it removes dialog 3, fills the radio's track info
 * fields from the item and from musicData, using empty strings when musicData is null, sets
 * showingTrackInfo, and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

// Shows the track info dialog once the track details have arrived
final class Radio194875$16 implements TrackInfoCallback {
	final Radio194875 radio;
	final AudioItem item;

	Radio194875$16(Radio194875 howdyPartner, AudioItem albumTracksItem) {
		radio = howdyPartner;
		item = albumTracksItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo musicData) {
		radio.removeDialog(3);
		Radio194875.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the title and description filled.
		if (musicData != null) {
			radio.trackInfoArtist = musicData.artist;
			radio.trackInfoAlbum = musicData.album;
			radio.trackInfoYear = musicData.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio194875.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio194875.access$5400(radio);

		radio.showDialog(2);
	}
}
