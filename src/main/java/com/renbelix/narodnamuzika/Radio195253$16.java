/*
 * Fills the radio's track-info fields from a TrackInfoCallback result for one AudioItem, then
 * shows dialog 2 after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195253$16 implements TrackInfoCallback {
    final Radio195253 radio;
    final AudioItem item;

    Radio195253$16(Radio195253 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public void showTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio195253.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Every field is assigned before access$5000 runs and before showingTrackInfo is set and
        // dialog 2 is shown.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio195253.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio195253.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
