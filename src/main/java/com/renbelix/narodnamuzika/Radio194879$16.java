/*
 * Track info callback that removes dialog 3, fills the track-info fields of Radio194879 from its
 * AudioItem and the returned TrackInfo, and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194879$16 implements TrackInfoCallback {
    final Radio194879 this$0;
    final AudioItem val$audioItem;

    Radio194879$16(final Radio194879 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo containerInfo) {
        this.this$0.removeDialog(3);
        Radio194879.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null TrackInfo blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (containerInfo != null) {
            this.this$0.trackInfoArtist = containerInfo.artist;
            this.this$0.trackInfoAlbum = containerInfo.album;
            this.this$0.trackInfoYear = containerInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared in both branches; nothing here supplies a value for it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio194879.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio194879.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
