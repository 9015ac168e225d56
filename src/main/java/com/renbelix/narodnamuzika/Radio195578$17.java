/*
 * Removes dialog 3, clears and prepares the track-info views, then shows dialog 2 using only the
 * AudioItem's title and description, with every other track-info field set to an empty string.
 */
package com.renbelix.narodnamuzika;

final class Radio195578$17 implements Runnable
{
    private final Radio195578 radio;
    private final AudioItem item;

    Radio195578$17(Radio195578 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio195578.clearTrackInfoViews(radio);
        Radio195578.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195578.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
