/*
 * Shows dialog 2 with track info taken only from the AudioItem: title and description are copied,
 * and artist, album, year and shoutcast are blanked. It matches Radio195562$16's null-TrackInfo
 * path, except that access$5400 runs before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio195562$17 implements Runnable
{
    Radio195562$17(Radio195562 radio, AudioItem audiofile)
    {
        this.radio = radio;
        this.item = audiofile;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio195562.access$5200(radio);
        Radio195562.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195562.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio195562 radio;
    final AudioItem item;
}
