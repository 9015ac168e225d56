/*
 * Fallback that removes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other trackInfo field cleared. Unlike Radio194742$16, it calls access$5400 before
 * filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio194742$17 implements Runnable
{
    final Radio194742 this$0;
    final AudioItem item;

    Radio194742$17(Radio194742 radio194742, AudioItem audioitem)
    {
        this$0 = radio194742;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio194742.access$5200(this$0);
        Radio194742.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio194742.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
