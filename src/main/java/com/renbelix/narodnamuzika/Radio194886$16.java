/*
 * Drops dialog 3 and hides the old popup. It then fills the outer activity's track info fields for
 * one audio item and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog once the track info for an audio item is available.
 */
final class Radio194886$16 implements TrackInfoCallback
{
	final Radio194886 outer;
	final AudioItem item;

    Radio194886$16(Radio194886 _cls, AudioItem audioitem)
    {
        outer = _cls;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoPopup();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left as empty strings.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is cleared either way, and the description always comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoPopup();
        outer.showingTrackInfo = true;
        outer.repaintTrackInfoPopup();
        outer.showDialog(2);
    }
}
