/*
 * Fills the owner's track-info fields from a TrackInfo result for one audio item, refreshes the
 * view, then shows dialog 2 after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195599$16 implements TrackInfoCallback {

    final Radio195599 this$0;
    final AudioItem item;

    Radio195599$16(Radio195599 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        // Cleared first so no field from an earlier track survives.
        Radio195599.clearTrackInfo(this$0);

        this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description come from the item either way.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        Radio195599.updateTrackInfoView(this$0);

        this$0.showingTrackInfo = true;
        Radio195599.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
