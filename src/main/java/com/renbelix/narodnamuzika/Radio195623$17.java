/*
 * Runnable bound to one AudioItem that opens the track-info dialog without any downloaded data. It
 * removes dialog 3 and calls access$5200 and access$5400. It then fills only the item's title and
 * description, calls access$5000 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195623$17 implements Runnable
{

    final /* synthetic */ Radio195623 this$0;
    final /* synthetic */ AudioItem item;

    Radio195623$17(final Radio195623 this$0, final AudioItem item)
    {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Radio195623.access$5200(this.this$0);
        // Here access$5400 runs before the fields are filled, whereas Radio195623$16 calls it
        // after showingTrackInfo is set.
        Radio195623.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked, so values from a previous track do not
        // remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio195623.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
