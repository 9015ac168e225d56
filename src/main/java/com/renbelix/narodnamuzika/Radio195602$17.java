/*
 * Shows dialog 2 for item using only its title and description, with artist, album, year and the
 * shoutcast field blanked, after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195602$17 implements Runnable {
    Radio195602$17(Radio195602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Unlike the TrackInfo callback, this prepares the dialog before filling the fields, and
        // updateTrackInfoControls runs after them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoControls();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio195602 radio;
    final AudioItem item;
}
