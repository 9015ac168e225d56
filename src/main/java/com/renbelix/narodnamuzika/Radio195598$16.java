/*
 * When track info arrives, removes dialog 3, fills the radio's trackInfo fields from the item and
 * the result, sets showingTrackInfo and shows dialog 2. Between these steps it calls access$5200,
 * access$5000 and access$5400.
 */
package com.renbelix.narodnamuzika;

final class Radio195598$16 implements TrackInfoCallback
{
    final Radio195598 radio;
    final AudioItem item;

    Radio195598$16(Radio195598 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio195598.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the item
        // always supplies the title and description.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195598.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio195598.access$5400(radio);
        radio.showDialog(2);
    }
}
