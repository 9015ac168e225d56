/*
 * Fills the radio's track-info fields from an AudioItem and optional TrackInfo, then replaces the
 * loading dialog with the track-info dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio194841$16 implements TrackInfoCallback {

//	----------------------------------------------------------------------------------
//  Properties
//	----------------------------------------------------------------------------------

    private final Radio194841 radio;
    private final AudioItem item;

//  -----------------------------------------------------------------------------------
//	Constructor
//	-----------------------------------------------------------------------------------

	Radio194841$16(Radio194841 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

//	-----------------------------------------------------------------------------------
//  Methods
//	-----------------------------------------------------------------------------------

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3: loading track info, dialog 2: track info
		radio.removeDialog(3);
		// Runs before the fields are set; access$5000 runs after them, and access$5400 just before
		// the dialog is shown.
		Radio194841.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Title and description always come from the item; a null trackInfo blanks artist, album
		// and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on every call.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194841.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio194841.access$5400(radio);
		radio.showDialog(2);
	}
}
