package com.renbelix.narodnamuzika;

/**
 * Shows the item's title and description with every other field blank. The notification icon is
 * updated before the text, unlike in $16.
 */
final class Radio194876$17
    implements Runnable
{

    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem val$item;

    Radio194876$17(com.renbelix.narodnamuzika.Radio194876 radio19486, com.renbelix.narodnamuzika.AudioItem audioitem)
    {
        super();
        owner = radio19486;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.reinitTrackTaggerForShowingActiveState();
        owner.updateTrackTaggerNotificationIcon();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
