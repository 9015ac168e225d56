/*
 * Fills Radio195554's track-info fields from a TrackInfo for one AudioItem, using empty strings
 * for artist, album and year when it is null, then calls paused() and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195554$16 implements TrackInfoCallback
{
    final Radio195554 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.closeTrackInfoDialog();
        // The title and description always come from the item, never from trackinfo.
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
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
        // Called only after every track-info field has been assigned.
        this$0.setTrackInfoCopyToClipboardText();
        this$0.showingTrackInfo = true;
        this$0.paused();
        this$0.showDialog(2);
    }

    Radio195554$16(Radio195554 radio195554, AudioItem audioitem)
    {
        this$0 = radio195554;
        val$item = audioitem;
    }
}
