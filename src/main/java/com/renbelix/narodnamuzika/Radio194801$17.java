/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio194801$17 implements Runnable {
    final Radio194801 radio;
    final AudioItem item;

    Radio194801$17(Radio194801 r194801, AudioItem audioItem) {
        this.radio = r194801;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio194801.access$5200(this.radio);
        Radio194801.access$5400(this.radio);
        // Unlike the TrackInfoCallback version, access$5400 runs here before the fields are set.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio194801.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
