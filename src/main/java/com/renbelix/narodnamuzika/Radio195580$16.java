/*
 * Callback that fills the Radio195580 track-info fields from a TrackInfo result for one audio item
 * and then shows the info dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio195580$16
    implements TrackInfoCallback
{

    final Radio195580 radio;
    final AudioItem item;

    Radio195580$16(Radio195580 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the progress dialog dismissed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank instead of keeping values from an
        // earlier track.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are set before the text is refreshed and dialog 2 is shown, so the dialog shows
        // this item.
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }
}
