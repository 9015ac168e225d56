/*
 * Shows the track-info dialog for an AudioItem using only the item's title and description.
 * Artist, album, year and shoutcast are set to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195559$17
    implements Runnable
{

    final Radio195559 this$0;
    final AudioItem val$item;

    Radio195559$17(Radio195559 radio195559, AudioItem audioitem)
    {
        this$0 = radio195559;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio195559.access$5200(this$0);
        // access$5400 runs before the fields are set here, whereas the TrackInfo callback calls it
        // after setting them.
        Radio195559.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio195559.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
