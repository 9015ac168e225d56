/*
 * Callback that fills the Radio194740 track-info fields from an AudioItem and its optional
 * TrackInfo, then removes dialog 3 and shows dialog 2. The title and description always come from
 * the item.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReadyCallback
    implements TrackInfoCallback
{
    final Radio194740 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio194740 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio194740.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings so that values
        // from an earlier item do not carry over.
        if(trackInfo != null)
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
        Radio194740.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio194740.access$5400(radio);
        radio.showDialog(2);
    }
}
