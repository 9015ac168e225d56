/*
 * Runs when track details for one audio item have loaded: it closes dialog 3, fills the owner's
 * track-info fields from the item and the details, and then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195553$16 implements TrackInfoCallback {
    final Radio195553 this$0;
    final AudioItem val$a;

    Radio195553$16(Radio195553 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio195553.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;

        // A null result blanks artist, album and year instead of keeping earlier values, while
        // title and description still come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio195553.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio195553.access$5400(this$0);
        this$0.showDialog(2);
    }
}
