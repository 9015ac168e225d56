/*
 * Shows the track-info panel for an AudioItem using only the item's own fields. The artist, album,
 * year and shoutcast fields are cleared, and dialog 3 is replaced with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195638$17 implements Runnable {
    final Radio195638 outer;
    final AudioItem item;

    Radio195638$17(Radio195638 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
		this.outer.removeDialog(3);
        this.outer.updateTrackInfoDisplay();
        // Here the panel is shown before the fields are filled; renderTrackInfo then fills in the
        // new values.
        this.outer.showTrackInfoPanel();
        this.outer.trackInfoTitle = this.item.c;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.d;
        this.outer.renderTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
