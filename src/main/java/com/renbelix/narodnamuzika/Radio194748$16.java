/*
 * Fills the track-info fields of Radio194748 from a lookup result and switches the display from
 * dialog 3 to dialog 2. The title and description always come from the item.
 */
package com.renbelix.narodnamuzika;

final class Radio194748$16 implements TrackInfoCallback {

    final Radio194748 radio;
    final AudioItem item;

    Radio194748$16(Radio194748 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio194748.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so no old values from an
        // earlier track remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194748.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio194748.access$5400(radio);
        radio.showDialog(2);
    }
}
