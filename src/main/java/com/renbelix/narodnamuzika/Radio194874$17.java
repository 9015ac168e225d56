/*
 * Shows the track-info dialog for one AudioItem without any looked-up details: it removes dialog
 * 3, blanks artist, album, year and Shoutcast, keeps the item's title and description, and shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194874$17 implements Runnable {
    final Radio194874 this$0;
    final AudioItem item;

    Radio194874$17(final Radio194874 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio194874.access$5200(this.this$0);
        // Here access$5400 runs before the fields are filled, unlike the TrackInfoListener path,
        // which calls it after access$5000.
        Radio194874.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio194874.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
