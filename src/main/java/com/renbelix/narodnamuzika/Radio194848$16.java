/*
 * Fills the radio's track-info fields from a TrackInfo result for one item, dismissing dialog 3
 * before showing dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194848$16 implements TrackInfoCallback {
    final Radio194848 radio;
    final AudioItem item;
    
    Radio194848$16(final Radio194848 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is assigned.
        radio.updateTrackInfoText();
        radio.trackInfoShown = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }
}
