/*
 * Shows dialog 2 for one audio item with only its title and description, after clearing artist,
 * album, year and Shoutcast. Unlike the TrackInfoCallback version, this one calls
 * prepareTrackInfoDialog before the fields are set and before the view is updated.
 */
package com.renbelix.narodnamuzika;

final class Radio195597$17
        implements Runnable
{

    Radio195597$17(Radio195597 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio195597.resetTrackInfo(this$0);
        Radio195597.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio195597.updateTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio195597 this$0;
    final AudioItem val$item;
}
