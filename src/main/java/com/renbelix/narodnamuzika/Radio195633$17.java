/*
 * Shows track info when no TrackInfo exists: removes dialog 3, blanks artist, album, year and
 * shoutcast, takes title and description from the AudioItem, marks showingTrackInfo, then shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195633$17 implements java.lang.Runnable {
    final /* synthetic */ Radio195633 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio195633$17(Radio195633 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio195633.access$5200(this.this$0);
        Radio195633.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio195633.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
