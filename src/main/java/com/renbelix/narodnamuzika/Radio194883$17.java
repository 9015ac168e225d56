/*
 * Shows track info for one item using only its title and description, with the other fields set
 * empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194883$17 implements Runnable
{
    Radio194883$17(Radio194883 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cleanupTrackInfoDialog();
        // Unlike the TrackInfo callback, this calls prepareTrackInfoDialog before the fields are
        // filled and before initTrackInfoDialog.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.initTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio194883 radio;
    final AudioItem item;
}
