/*
 * Handles track info for one audio item: it removes dialog 3, fills the radio's track-info fields
 * from the item's title and description and, when given, the TrackInfo's artist, album and year,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194887$16 implements TrackInfoCallback {
    final Radio194887 radio;
    final AudioItem item;

    Radio194887$16(Radio194887 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio194887.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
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
        Radio194887.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio194887.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
