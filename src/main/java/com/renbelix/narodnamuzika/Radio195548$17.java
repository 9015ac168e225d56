/*
 * Shows the track-info dialog for the stored AudioItem with only its title and description,
 * leaving the artist, album, year and shoutcast fields empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195548$17 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Unlike Radio195548$16, prepareTrackInfoDialog runs here before the fields are set, not
        // after updateTrackInfoFields.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio195548 radio;
    final AudioItem item;

    Radio195548$17(Radio195548 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
