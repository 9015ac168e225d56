/*
 * When info for one item arrives, fills the track info fields of the owning Radio195632 and shows
 * the track info dialog; a null info leaves artist, album and year as empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195632$16 implements TrackInfoCallback
{
    Radio195632$16(Radio195632 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed first, and the views are updated and showingTrackInfo set before
        // dialog 2 is prepared and shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Radio195632 outer;
    final AudioItem item;
}
