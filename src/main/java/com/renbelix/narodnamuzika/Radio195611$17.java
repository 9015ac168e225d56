/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description. It removes
 * dialog 3 and the refresh progress, and blanks artist, album, year and Shoutcast before
 * prepareTrackInfo runs and the dialog opens.
 */
package com.renbelix.narodnamuzika;

final class Radio195611$17
 implements Runnable
{
    final Radio195611 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio195611.hideRefreshProgress(radio);
        Radio195611.refreshTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195611.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio195611$17(Radio195611 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
