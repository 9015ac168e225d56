/*
 * Shows the track info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195632$17 implements Runnable
{
    Radio195632$17(Radio195632 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the info callback, prepareTrackInfoDialog runs here before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio195632 outer;
    final AudioItem item;
}
