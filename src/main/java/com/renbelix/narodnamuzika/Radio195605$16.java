/*
 * When track info arrives, removes dialog 3, fills the radio's trackInfo fields from the captured
 * item and the returned info, marks track info as showing, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195605$16 implements TrackInfoCallback {
    Radio195605$16(Radio195605 radio195605, AudioItem audioItem) {
        this.radio = radio195605;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio195605.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than leaving values from an earlier
        // track. Title and description always come from the item.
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
        Radio195605.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio195605.access$5400(this.radio);
        this.radio.showDialog(2);
    }

    final AudioItem item;
    final Radio195605 radio;
}
