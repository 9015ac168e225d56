/*
 * Shows dialog 2 with only the AudioItem's title and description, after removing dialog 3 and
 * clearing artist, album, year and shoutcast; prepareTrackInfoDialog runs before the fields are
 * set.
 */
package com.renbelix.narodnamuzika;

final class Radio195590$17 implements Runnable {
    final Radio195590 outer;
    final AudioItem item;
    
    Radio195590$17(Radio195590 cra, AudioItem audioItem) {
        outer = cra;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
