/*
 * Shows dialog 2 for one item with only its title and description, clearing artist, album, year
 * and comment.
 */
package com.renbelix.narodnamuzika;

final class Radio194848$17 implements Runnable {
    final Radio194848 radio;
    final AudioItem item;
    
    Radio194848$17(final Radio194848 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Unlike the TrackInfo callback, refreshTrackInfoState runs here before the fields are
        // filled and before trackInfoShown is set.
        radio.removeDialog(3);
        radio.resetTrackInfoRequest();
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.trackInfoShown = true;
        radio.showDialog(2);
    }
}
