/*
 * Shows track info for one item with no looked-up details: closes dialog 3, keeps only the item's
 * title and description, blanks the other fields and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195569$17 implements java.lang.Runnable
{
    final Radio195569 activity;
    final AudioItem item;
    
    Radio195569$17(final Radio195569 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio195569.access$5200(this.activity);
        // Here access$5400 runs before the fields are filled, not after showingTrackInfo is set as
        // in Radio195569$16.
        Radio195569.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio195569.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
