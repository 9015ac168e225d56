/*
 * Fills the outer screen's track-info fields from one AudioItem and the returned TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195624$16 implements TrackInfoCallback {

    Radio195624$16(Radio195624 radio195624, AudioItem audioItem) {
        this.outer = radio195624;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio195624.access$5200(outer);
        outer.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier item never
        // remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Radio195624.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio195624.access$5400(outer);
        outer.showDialog(2);
    }

    private final Radio195624 outer;
    private final AudioItem audioItem;
}
