/*
 * Fills the track-info dialog for an item that has no fetched metadata: it removes dialog 3,
 * resets the fields, takes title and description from the item, blanks artist, album, year and
 * Shoutcast, then refreshes the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194786EmptyTrackInfoRunnable implements Runnable {
    Radio194786EmptyTrackInfoRunnable(Radio194786 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Radio194786 outer;
    final AudioItem item;
}
