/*
 * Shows the track info dialog for one item once the lookup answers. It closes dialog 3 and the
 * progress dialog, fills the fields from the item and the result, refreshes the view, cancels the
 * pending request and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195616$16 implements TrackInfoCallback
{
    final Radio195616 radio;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.trackInfoTitle = item.title;
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            // A null result blanks artist, album and year, so values from a previously shown track
            // do not carry over.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.cancelTrackInfoRequest();
        radio.showDialog(2);
    }

    Radio195616$16(Radio195616 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }
}
