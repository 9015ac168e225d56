/*
 * Shows the track-info dialog with only the item's own title and description, leaving artist,
 * album, year and shoutcast fields blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195604$17 implements Runnable {
    final Radio195604 radio;
    final AudioItem item;

    Radio195604$17(Radio195604 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The managed dialog with id 3 is removed first, and dialog 2 is shown only after every
        // field is set.
        this.radio.removeDialog(3);
        Radio195604.access$5200(this.radio);
        Radio195604.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio195604.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
