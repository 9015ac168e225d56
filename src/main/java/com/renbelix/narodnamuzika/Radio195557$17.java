/*
 * Shows the same track-info dialog as the TrackInfo callback, but with no track info. Only the
 * item's title and description are filled; artist, album, year and shoutcast are cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195557$17 implements Runnable {
    final Radio195557 arg;
    private final AudioItem item;

    Radio195557$17(Radio195557 radio, AudioItem item) {
        arg = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        arg.removeDialog(3);
        arg.removeCoverImage();
        arg.showTrackInfoTitle();
        arg.trackInfoTitle = item.title;
        arg.trackInfoArtist = "";
        arg.trackInfoAlbum = "";
        arg.trackInfoYear = "";
        arg.trackInfoShoutcast = "";
        arg.trackInfoDescription = item.description;
        arg.updateTrackInfo();
        arg.showingTrackInfo = true;
        arg.showDialog(2);

    }
}
