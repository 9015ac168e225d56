/*
 * Fallback that shows dialog 2 for one item using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195560$17 implements Runnable {
	final Radio195560 radio;
	final AudioItem item;
	
	Radio195560$17(Radio195560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void run() {
		radio.removeDialog(3);

		radio.hideTrackInfoProgress();
		// Here cleanup comes before the fields are filled; the TrackInfoCallback version calls it
		// after setting them.
		radio.cleanUpPreviousTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.setLocalizedTrackInfoDescription();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
