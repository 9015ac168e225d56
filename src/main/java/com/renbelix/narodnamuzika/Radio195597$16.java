/*
 * Fills the Radio195597 track info fields for one audio item and shows dialog 2 once track info
 * arrives. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo, or are set to empty strings when it is null. The Shoutcast field is always
 * cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195597$16
        implements TrackInfoCallback
{

    Radio195597$16(Radio195597 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio195597.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio195597.updateTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        Radio195597.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    final Radio195597 this$0;
    final AudioItem val$item;
}
