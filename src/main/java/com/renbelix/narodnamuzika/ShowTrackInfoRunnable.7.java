/*
 * Fills the radio's track-info fields from the audio item alone, taking its title and description
 * and blanking artist, album, year and shoutcast text. It then rebuilds the playlist list items
 * and opens dialog 2 after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio195260 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio195260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearSavedTrackInfo();
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.createPlaylistListViewItems();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
