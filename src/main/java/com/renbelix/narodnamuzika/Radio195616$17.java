/*
 * Shows the track info dialog for an item using only its title and description, blanking artist,
 * album, year and shoutcast. Unlike the callback path, it cancels the pending request before
 * filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195616$17 implements Runnable
{
    final Radio195616 radio;

    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.cancelTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio195616$17(Radio195616 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }
}
