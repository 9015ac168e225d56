/*
 * Once track info has loaded, fills the radio's track-info fields for one AudioItem, removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and the Shoutcast
 * field is always blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio195567$16
    implements TrackInfoCallback
{
    private final AudioItem item;
    private final Radio195567 radio;

    Radio195567$16(Radio195567 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year as empty strings.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        // We've retrieved the track information
        // so therefore, the dialog is ready to be shown.
        radio.showingTrackInfo = true;

        radio.clearTrackInfoState();

        radio.showDialog(2);
    }
}
