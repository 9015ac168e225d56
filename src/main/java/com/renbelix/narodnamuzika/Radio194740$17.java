/*
 * Runnable that fills the track-info fields of Radio194740 from the AudioItem alone, with artist,
 * album, year and shoutcast left empty. Unlike the TrackInfo callback, it calls access$5400 before
 * setting the fields, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final Radio194740 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio194740 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio194740.access$5200(radio);
        Radio194740.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194740.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
