package com.renbelix.narodnamuzika;

/**
 * Fills in the track info fields from a looked-up track info and shows the track info dialog.
 */
final class Radio195596$16 implements TrackInfoCallback {

    final Radio195596 radio;
    final AudioItem item;

    Radio195596$16(Radio195596 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
		// with empty artist, album and year.
		radio.removeDialog(3);
		Radio195596.access$5200(radio);

		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the description always comes from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio195596.access$5000(radio);
		
		// cause the track info dialog to be displayed
		radio.showingTrackInfo = true;
		Radio195596.access$5400(radio);
		radio.showDialog(2);
	}
}
