/*
 * Fills the Radio195548 track-info fields from a TrackInfo result, or with empty strings when it
 * is null, then shows the track-info dialog for the stored AudioItem.
 */
package com.renbelix.narodnamuzika;

final class Radio195548$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and state reset before any field is set; title and description
        // always come from the item, never from the TrackInfo.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        // The flag is set and the dialog prepared before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio195548 radio;
    final AudioItem item;

    Radio195548$16(Radio195548 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
