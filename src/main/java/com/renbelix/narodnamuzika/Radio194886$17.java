/*
 * Opens dialog 2 for one audio item without looked-up track info. It first drops dialog 3 and
 * hides the old popup, then takes only the title and description from the item and leaves artist,
 * album, year and shoutcast empty.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Radio194886$17 implements Runnable
{
	final Radio194886 outer;
	final AudioItem item;

    Radio194886$17(Radio194886 _cls, AudioItem audioitem)
    {
        outer = _cls;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoPopup();
        outer.repaintTrackInfoPopup();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoPopup();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
