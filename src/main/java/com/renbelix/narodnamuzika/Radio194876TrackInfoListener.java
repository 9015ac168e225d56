package com.renbelix.narodnamuzika;

/**
 * Fills the owner's track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio194876TrackInfoListener
    implements com.renbelix.narodnamuzika.TrackInfoCallback
{

    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem val$item;

    Radio194876TrackInfoListener(com.renbelix.narodnamuzika.Radio194876 radio19486, com.renbelix.narodnamuzika.AudioItem audioitem)
    {
        super();
        owner = radio19486;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = val$item.title;
        // With no info, artist, album and year are blanked so no values from an earlier track
        // remain. Title and description always come from the item.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
