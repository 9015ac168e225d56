/*
 * Fills the radio screen's track-info fields from a lookup result for one item, then shows the
 * info dialog. Title and description always come from the item; artist, album and year come from
 * the result.
 */
package com.renbelix.narodnamuzika;

final class Radio195614$16 implements TrackInfoCallback {
    final Radio195614 outer;
    final AudioItem item;

    Radio195614$16(final Radio195614 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.hideImageButtons();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track never
        // remain on screen.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.registerSensorListener();
        this.outer.showDialog(2);
    }
}
