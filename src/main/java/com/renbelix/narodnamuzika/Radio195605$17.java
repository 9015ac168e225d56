/*
 * Shows track info built only from the item's title and description: removes dialog 3, blanks the
 * artist, album, year and shoutcast fields, marks info as showing and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195605$17 implements Runnable {
    Radio195605$17(Radio195605 radio195605, AudioItem audioItem) {
        this.radio = radio195605;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio195605.access$5200(this.radio);
        Radio195605.access$5400(this.radio);
        // Unlike the callback path, access$5400 runs here before the fields are filled.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio195605.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final AudioItem item;
    final Radio195605 radio;
}
