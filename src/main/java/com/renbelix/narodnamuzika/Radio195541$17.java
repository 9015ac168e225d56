/*
 * Opens the track-info dialog for one AudioItem without fetched details: after removing dialog 3
 * it takes title and description from the item, blanks artist, album, year and shoutcast, and
 * shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195541$17 implements Runnable {
    final Radio195541 radio;
    final AudioItem item;

    Radio195541$17(Radio195541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio195541.access$5200(radio);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled
        // and before showingTrackInfo is set.
        Radio195541.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195541.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
