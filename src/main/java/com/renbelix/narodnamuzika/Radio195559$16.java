/*
 * When track info arrives for an AudioItem, removes dialog 3 and fills the track-info fields of
 * Radio195559. Title and description come from the item and the rest from the TrackInfo, then
 * dialog 2 is shown. The access$ calls run in a fixed order around these field writes.
 */
package com.renbelix.narodnamuzika;

final class Radio195559$16
    implements TrackInfoCallback
{

    final Radio195559 this$0;
    final AudioItem val$item;

    Radio195559$16(Radio195559 radio195559, AudioItem audioitem)
    {
        this$0 = radio195559;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio195559.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year instead of
        // values.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the TrackInfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio195559.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio195559.access$5400(this$0);
        this$0.showDialog(2);
    }
}
