/*
 * Track info callback for one Radio194888 item: it fills the activity's track info fields, taking
 * artist, album and year from the result and title and description from the item, then shows
 * dialog 2. The fields are declared after the methods but, being final, are set once in the
 * constructor.
 */
package com.renbelix.narodnamuzika;

final class Radio194888LoadListener implements TrackInfoCallback
{
    Radio194888LoadListener(Radio194888 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
        radio.removeDialog(3);
        // Reset for each new item.
        radio.trackInfoScrollY = 0;
        // Title always comes from the item, even when trackInfo has data.
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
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
        // Always cleared here, whatever the result.
        radio.trackInfoShoutcast = "";
        // Description also comes from the item, never from trackInfo.
        radio.trackInfoDescription = item.description;
        // Set before showDialog(2), so the dialog's setup already sees the flag.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio194888 radio;
    final AudioItem item;
}
