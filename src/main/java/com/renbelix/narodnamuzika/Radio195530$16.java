/*
 * Handles a track info result for one AudioItem. It removes dialog 3, calls access$5200, fills the
 * radio's trackInfo fields, then calls access$5000, sets showingTrackInfo and calls access$5400.
 * It finally shows dialog 2.
 */
package com.renbelix.narodnamuzika;

// ---------------- interface TrackInfoCallback
final class Radio195530$16 implements TrackInfoCallback {
    final Radio195530 this$0;
    final AudioItem item;

    Radio195530$16(Radio195530 radio, AudioItem audioItem) {
        this.this$0 = radio;
        item = audioItem;
    }

    // ---------------------- interface TrackInfoCallback

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio195530.access$5200(this$0);
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or become empty strings when it is null.
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio195530.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio195530.access$5400(this$0);
        // Called after all fields are set and showingTrackInfo is true.
        this$0.showDialog(2);
    }
}
