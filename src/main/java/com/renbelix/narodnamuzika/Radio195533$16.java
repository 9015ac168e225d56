/*
 * Receives loaded track info for one item and shows it: dialog 3 is removed, the track-info fields
 * are filled from the item and the info, with artist, album and year blank when info is null, and
 * dialog 2 is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio195533$16 implements TrackInfoCallback {
    final Radio195533                   radio;
	final AudioItem                     item;
    
    Radio195533$16 (Radio195533 inst, AudioItem item) {
        this.radio = inst;
		this.item = item;
    }
    
    @Override
	public final void onTrackInfoLoaded (final TrackInfo info) {
		radio.removeDialog(3);
		radio.prepareTrackInfoLayout();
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
		radio.fillTrackInfo();
		radio.showingTrackInfo = true;
		radio.announceOnce();
		radio.showDialog(2);
	}
}
