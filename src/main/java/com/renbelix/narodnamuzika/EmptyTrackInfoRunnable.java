/*
 * Runnable that closes dialog 3 on the radio screen, fills the track-info fields from the item's
 * title and description with artist, album, year and Shoutcast left blank, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio194797 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio194797 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void run() {
	radio.removeDialog(3);
	radio.showTrackInfoCallStack();
	radio.updateTrackInfoDialog();
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.setTrackInfoTitle();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
