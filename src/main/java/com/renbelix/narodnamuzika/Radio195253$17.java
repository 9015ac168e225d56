/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195253$17 implements Runnable {
    final Radio195253 radio;
    final AudioItem item;

    Radio195253$17(Radio195253 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio195253.access$5200(this.radio);
        // Unlike Radio195253$16, access$5400 runs here before the fields are filled, not after
        // showingTrackInfo is set.
        Radio195253.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio195253.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
