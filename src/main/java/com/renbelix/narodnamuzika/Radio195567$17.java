/*
 * Fills the radio's track-info fields from the AudioItem alone, blanking artist, album, year and
 * Shoutcast, then removes dialog 3 and shows dialog 2 as Radio195567$16 does.
 */
package com.renbelix.narodnamuzika;

final class Radio195567$17
    implements Runnable
{
    private final AudioItem item;
    private final Radio195567 radio;

    Radio195567$17(Radio195567 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
