/*
 * Fills Radio195562's track-info fields for one AudioItem and shows dialog 2 after removing dialog
 * 3. Title and description always come from the item; artist, album and year come from TrackInfo,
 * or are blanked when it is null; shoutcast is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195562$16 implements TrackInfoCallback {

	final Radio195562 radio;
	final AudioItem item;
	
	Radio195562$16(Radio195562 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo) {

		radio.removeDialog(3);
		
		Radio195562.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
		if (tinfo != null) {
			radio.trackInfoArtist = tinfo.artist;
			radio.trackInfoAlbum = tinfo.album;
			radio.trackInfoYear = tinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		Radio195562.access$5000(radio);
		
		radio.showingTrackInfo = true;

		Radio195562.access$5400(radio);
		radio.showDialog(2);
	}
}
