/*
 * Runnable that shows dialog 2 using only the AudioItem's title and description and blanks every
 * other field. It matches the null-result path in Radio195624$16, except that access$5400 runs
 * before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio195624$17 implements Runnable {

    Radio195624$17(Radio195624 radio195624, AudioItem audioItem) {
        this.outer = radio195624;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio195624.access$5200(outer);
        Radio195624.access$5400(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Radio195624.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Radio195624 outer;
    private final AudioItem audioItem;
}
