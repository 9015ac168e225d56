/*
 * Runnable that opens the track info dialog from the item's own title and description alone:
 * dialog 3 is removed, the artist, album, year and shoutcast fields are set to empty strings, and
 * showDialog(2) is called last, after showingTrackInfo is set.
 */
package com.renbelix.narodnamuzika;

// Shows the track info dialog without looked-up details
final class Radio194875$17 implements Runnable {
	final Radio194875 radio;
	final AudioItem item;

	Radio194875$17(Radio194875 howdyPartner, AudioItem albumTracksItem) {
		radio = howdyPartner;
		item = albumTracksItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio194875.access$5200(radio);
		Radio194875.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio194875.access$5000(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
