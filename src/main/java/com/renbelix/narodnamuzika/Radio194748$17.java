/*
 * Fallback that shows track info built only from the item. Artist, album, year and shoutcast are
 * left empty, and dialog 3 is replaced by dialog 2. Unlike Radio194748$16, it calls access$5400
 * before filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio194748$17 implements Runnable {

    final Radio194748 radio;
    final AudioItem item;

    Radio194748$17(Radio194748 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio194748.access$5200(radio);
        Radio194748.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194748.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
