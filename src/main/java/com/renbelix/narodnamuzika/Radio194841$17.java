/*
 * Shows the track-info dialog using only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194841$17 implements Runnable {

//	----------------------------------------------------------------------------------
//  Properties
//	----------------------------------------------------------------------------------

    private final Radio194841 radio;
    private final AudioItem item;

//  -----------------------------------------------------------------------------------
//	Constructor
//	-----------------------------------------------------------------------------------

	Radio194841$17(Radio194841 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

//	-----------------------------------------------------------------------------------
//  Methods
//	-----------------------------------------------------------------------------------

	@Override
	public final void run() {
		// Dialog 3: loading track info, dialog 2: track info
		radio.removeDialog(3);
		Radio194841.access$5200(radio);
		// Runs here before the fields are set, whereas the TrackInfo callback calls it after
		// showingTrackInfo is set.
		Radio194841.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194841.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
