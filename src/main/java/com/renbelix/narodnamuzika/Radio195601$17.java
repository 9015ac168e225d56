/*
 * Shows a Radio195601's track-info dialog using only the AudioItem's title and description, with
 * artist, album, year and shoutcast cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195601$17 implements Runnable {
    final Radio195601 outer;
    final AudioItem item;

    Radio195601$17(final Radio195601 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item; }
    
    @Override public final void run() {
        outer.removeDialog(3);

        Radio195601.access$5200(outer);

        // Unlike the details callback, access$5400 runs here before the fields are filled rather
        // than after access$5000.
        Radio195601.access$5400(outer);
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio195601.access$5000(outer);
        
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
