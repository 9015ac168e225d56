/*
 * Fills the track-info fields of Radio195578 for one AudioItem and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item, while artist, album and year come
 * from trackInfo or are set to empty strings when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio195578$16 implements TrackInfoCallback
{
    private final Radio195578 radio;
    private final AudioItem item;

    Radio195578$16(Radio195578 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio195578.clearTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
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
        Radio195578.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and refreshed, and showingTrackInfo
        // is already true.
        Radio195578.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
