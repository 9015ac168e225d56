/*
 * Callback that removes dialog 3, fills the owner's track-info fields from the item's title and
 * description plus the received artist, album and year, sets showingTrackInfo, and then shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194889$16 implements TrackInfoCallback
{

    Radio194889$16(Radio194889 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio194889.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks the artist, album and year so that values left over from an
        // earlier track do not remain in those fields.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio194889.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio194889.access$5400(owner);
        owner.showDialog(2);
    }

    final Radio194889 owner;
    final AudioItem item;
}
