/*
 * A Runnable that fills the track-info fields from one item: it removes dialog 3, clears earlier
 * track info, sets only the title and description, blanks artist, album, year and Shoutcast
 * fields, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195256$17 implements Runnable {
   	final AudioItem item;
    final Radio195256 radio;

    Radio195256$17(Radio195256 radio195256, AudioItem audioitem) {
        radio = radio195256;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cleanupTrackInfo();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
