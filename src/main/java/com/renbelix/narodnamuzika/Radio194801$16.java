/*
 * Callback that fills the radio's track-info fields for one AudioItem, then removes dialog 3 and
 * shows dialog 2. The title and description always come from the item, and the artist, album and
 * year come from trackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio194801$16 implements TrackInfoCallback {
    final Radio194801 radio;
    final AudioItem item;

    Radio194801$16(Radio194801 r194801, AudioItem audioItem) {
        this.radio = r194801;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio194801.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks the artist, album and year rather than leaving values from an
        // earlier track.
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
        Radio194801.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio194801.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
