/*
 * Handles a track-info lookup for one AudioItem by filling the track-info fields on its
 * Radio195604 and showing dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195604$16 implements TrackInfoCallback {
    final Radio195604 radio;
    final AudioItem item;

    Radio195604$16(Radio195604 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio195604.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // access$5400 runs here, after the fields are filled and access$5000 has run, whereas the
        // Runnable variant calls it before filling them.
        Radio195604.access$5000(this.radio);
        this.radio.showingTrackInfo =  true;
        Radio195604.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
