/*
 * Replaces the radio's track info with an item's title and description, blanking artist, album,
 * year and shoutcast fields, refreshes the views, then removes dialog 3 and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.renbelix.narodnamuzika;

final class Radio194888$17 implements Runnable
{
    Radio194888$17(Radio194888 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.checkForUpdate();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio194888 radio;
    final AudioItem item;
}
