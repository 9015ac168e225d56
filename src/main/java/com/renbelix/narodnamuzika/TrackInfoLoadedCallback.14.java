/*
 * Fills the host's track-info fields for an AudioItem when a TrackInfo lookup finishes: the title
 * and description come from the item, and artist, album and year come from trackInfo. When
 * trackInfo is null, those three fields are blanked instead. It then closes dialog 3, hides
 * progress and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements com.renbelix.narodnamuzika.TrackInfoCallback {

    final Radio195574 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio195574 outerInst, final AudioItem item) {
        outer = outerInst;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final com.renbelix.narodnamuzika.TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.hideProgress();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, resetTrackInfo runs here after the fields are set and
        // refreshTrackInfo has run.
        outer.resetTrackInfo();
        outer.showDialog(2);
    }
}
