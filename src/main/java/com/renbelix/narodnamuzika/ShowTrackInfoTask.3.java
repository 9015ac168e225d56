/*
 * Closes dialog 3, then fills the host's track-info fields from the AudioItem alone, with artist,
 * album, year and shoutcast left blank. resetTrackInfo runs before the fields are set, and
 * refreshTrackInfo runs after. Finally it marks track info as showing and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoTask implements java.lang.Runnable {

    final Radio195574 outer;
    final AudioItem item;

    ShowTrackInfoTask(final Radio195574 outerInst, final AudioItem item) {
        outer = outerInst;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.hideProgress();
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
