/*
 * Shows track info for one audio item from its title and description alone: it removes dialog 3,
 * blanks artist, album, year and Shoutcast so no earlier values remain, sets showingTrackInfo and
 * opens dialog 2, calling access$5400 before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194887$17 implements Runnable {
    final Radio194887 radio;
    final AudioItem item;

    Radio194887$17(Radio194887 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio194887.access$5200(this.radio);
        Radio194887.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio194887.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
