/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description and every other
 * track-info field blank. It calls access$5400 before setting the fields, whereas the TrackInfo
 * callback calls it after setting showingTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio194879$17 implements Runnable {
    final Radio194879 this$0;
    final AudioItem val$audioItem;

    Radio194879$17(final Radio194879 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as in the TrackInfo
        // callback.
        this.this$0.removeDialog(3);
        Radio194879.access$5200(this.this$0);
        Radio194879.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio194879.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
