/*
 * Callback that fills the Radio195611 track-info fields from a loaded TrackInfo and the AudioItem.
 * It removes dialog 3 and the refresh progress, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195611$16
 implements TrackInfoCallback
{
    final Radio195611 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio195611.hideRefreshProgress(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195611.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio195611.refreshTrackInfoViews(radio);
        radio.showDialog(2);
    }

    Radio195611$16(Radio195611 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
