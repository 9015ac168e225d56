/*
 * Fallback when no track info is available: it closes dialog 3 and opens dialog 2 showing only the
 * item's title and description.
 */
package com.renbelix.narodnamuzika;

final class Radio194812$17 implements Runnable {
    final Radio194812 radio;
    final AudioItem item;

    Radio194812$17(Radio194812 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio194812.access$5200(radio);
        Radio194812.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so values from an earlier track don't
        // show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194812.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
