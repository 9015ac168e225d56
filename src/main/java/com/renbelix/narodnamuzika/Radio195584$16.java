/*
 * Fills the radio's track info fields for one audio item and shows dialog 2 after removing dialog
 * 3. Title and description come from the item; artist, album and year come from the result, or are
 * blanked when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio195584$16 implements TrackInfoCallback {
    final Radio195584 radio;
    final AudioItem item;

    Radio195584$16(Radio195584 radio195584, AudioItem audioItem) {
        this.radio = radio195584;
        this.item = audioItem;
    }

    @Override // com.renbelix.narodnamuzika.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Clearing first means nothing from an earlier track survives in fields this method does
        // not set.
        this.radio.clearTrackInfo();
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
        this.radio.hideTrackInfoRows();
        this.radio.showingTrackInfo = true;
        this.radio.setControlsForTrackInfo();
        this.radio.showDialog(2);
    }
}
