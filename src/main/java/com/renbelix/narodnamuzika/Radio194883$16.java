/*
 * Fills the radio's track-info fields for one item from a TrackInfo callback, then shows dialog 2
 * after removing dialog 3 and cleaning up the previous track-info dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio194883$16 implements TrackInfoCallback
{
    Radio194883$16(Radio194883 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo ti)
    {
        radio.removeDialog(3);
        radio.cleanupTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Artist, album and year come from the callback when it supplies one and are empty
        // otherwise; title and description always come from the item, and the shoutcast field is
        // empty in both cases.
        if(ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
            radio.trackInfoShoutcast = "";
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoDescription = item.description;
        radio.initTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio194883 radio;
    final AudioItem item;
}
