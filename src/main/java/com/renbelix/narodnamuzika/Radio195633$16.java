/*
 * Fills the track-info fields of a Radio195633 from a TrackInfo and shows dialog 2 after removing
 * dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195633$16 implements TrackInfoCallback {
    final /* synthetic */ Radio195633 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio195633$16(Radio195633 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio195633.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Title and description always come from the AudioItem. A null TrackInfo blanks artist,
        // album and year, and the shoutcast field is cleared in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio195633.access$5000(this.this$0);
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // created.
        this.this$0.showingTrackInfo = true;
        Radio195633.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
