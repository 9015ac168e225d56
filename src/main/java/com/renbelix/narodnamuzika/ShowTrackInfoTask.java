/*
 * A Runnable that fills the track-info fields of a Radio194846 from one AudioItem, using only its
 * title and description and clearing the artist, album, year and shoutcast fields. It removes
 * dialog 3 before showing dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoTask
    implements Runnable
{
    final Radio194846 radio;
    final AudioItem item;
    ShowTrackInfoTask(Radio194846 instance, AudioItem audioItem)
    {
        radio = instance;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio194846.access$5200(radio);
        Radio194846.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194846.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
