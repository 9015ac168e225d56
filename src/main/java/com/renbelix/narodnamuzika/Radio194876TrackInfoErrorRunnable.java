/*
 * Runnable for Radio194876 that shows track info when the lookup yields nothing, replacing dialog
 * 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows the item's title and description with every other field blank.
 */
final class Radio194876TrackInfoErrorRunnable
    implements Runnable
{

    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem item;

    Radio194876TrackInfoErrorRunnable(com.renbelix.narodnamuzika.Radio194876 owner, com.renbelix.narodnamuzika.AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // removeDialog drops dialog 3 entirely, so a later showDialog(3) builds it anew.
        owner.removeDialog(3);
        // trackInfoScrollY is left as it was; only the fields below are set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before showDialog(2), so the dialog's setup already sees the flag.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
