package com.renbelix.narodnamuzika;

/**
 * Shows the item's title and description with every other field blank.
 */
final class Radio194876TrackInfoErrorRunnable
    implements Runnable
{

    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem val$item;

    Radio194876TrackInfoErrorRunnable(com.renbelix.narodnamuzika.Radio194876 radio19486, com.renbelix.narodnamuzika.AudioItem audioitem)
    {
        super();
        owner = radio19486;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
