/*
 * Runnable that shows the track-info dialog for one audio item with only its title and
 * description, leaving artist, album, year and stream fields blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195580$17
    implements Runnable
{

    final Radio195580 radio;
    final AudioItem item;

    Radio195580$17(Radio195580 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissProgressDialog();
        radio.updateTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The text is refreshed after the fields are set and before dialog 2 opens.
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
