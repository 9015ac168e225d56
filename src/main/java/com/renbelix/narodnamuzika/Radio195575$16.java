/*
 * Track info callback for one Radio195575 and AudioItem: it removes dialog 3, fills the owner's
 * trackInfo fields from the result and item, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195575$16
    implements TrackInfoCallback
{
    final Radio195575 owner;
    final AudioItem item;

    Radio195575$16(Radio195575 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        owner.removeDialog(3);
        Radio195575.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // values from an earlier track are not shown.
        if(result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio195575.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio195575.access$5400(owner);
        owner.showDialog(2);
    }
}
