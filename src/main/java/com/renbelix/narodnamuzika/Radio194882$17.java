/*
 * Runnable that fills the activity's track fields with the item's title and artwork and empty
 * strings for the rest, then opens dialog 2, as Radio194882$16 does for a null TrackInfo, except
 * that access$5400 runs before the fields are set rather than after.
 */
package com.renbelix.narodnamuzika;

final class Radio194882$17 implements Runnable
{
    final Radio194882 activity;
    final AudioItem item;
    
    Radio194882$17(final Radio194882 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio194882.access$5200(this.activity);
        Radio194882.access$5400(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackWriters = "";
        this.activity.trackPublisher = "";
        this.activity.trackComposer = "";
        this.activity.trackAlbumArtwork = this.item.albumArtwork;
        Radio194882.access$5000(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
