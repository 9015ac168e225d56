/*
 * Does the same as the track info callback but without a result, so artist, album, year and
 * shoutcast are blank. Here access$5400 runs before the fields are set, not after.
 */
package com.renbelix.narodnamuzika;

final class Radio195598$17 implements Runnable
{
    final Radio195598 radio;
    final AudioItem item;

    Radio195598$17(Radio195598 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio195598.access$5200(radio);
        Radio195598.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195598.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
