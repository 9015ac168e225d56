/*
 * Track info callback for one Radio194876 item. Each call overwrites all the shown fields, so
 * nothing from an earlier item remains, then shows dialog 2. As in the error runnable,
 * trackInfoScrollY is not reset here.
 */
package com.renbelix.narodnamuzika;

/**
 * Fills the owner's track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio194876TrackInfoListener
    implements com.renbelix.narodnamuzika.TrackInfoCallback
{

    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem item;

    Radio194876TrackInfoListener(com.renbelix.narodnamuzika.Radio194876 owner, com.renbelix.narodnamuzika.AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // removeDialog drops dialog 3 entirely, so a later showDialog(3) builds it anew.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so no values from an earlier track
        // remain. Title and description always come from the item.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call; this path has no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before showDialog(2), so the dialog's setup already sees the flag.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
